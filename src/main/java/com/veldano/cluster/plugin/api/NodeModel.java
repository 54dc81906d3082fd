package com.veldano.cluster.plugin.api;

import com.google.gson.annotations.SerializedName;

public class NodeModel {

	@SerializedName("host")
	private String host;

	@SerializedName("port")
	private int port;

	public NodeModel() {

	}

	public NodeModel(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
