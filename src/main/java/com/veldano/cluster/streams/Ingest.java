package com.veldano.cluster.streams;

/**
 * A node a provisioned stream is published to.
 */
public class Ingest {

	private String host;

	private int port = 1935;

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

}
