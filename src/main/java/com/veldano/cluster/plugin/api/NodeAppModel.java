/*
 * Adds an application name to NodeModel, serialized by Gson as "app". It defaults to an empty
 * string in every constructor, including when the app argument is omitted.
 */
package com.veldano.cluster.plugin.api;

import com.google.gson.annotations.SerializedName;

public class NodeAppModel extends NodeModel {

	@SerializedName("app")
	private String app = "";

	public NodeAppModel() {

	}

	public NodeAppModel(String host, int port, String app) {
		super(host, port);
		this.setApp(app);
	}

	public NodeAppModel(String host, int port) {
		super(host, port);
		this.setApp("");
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}
}
