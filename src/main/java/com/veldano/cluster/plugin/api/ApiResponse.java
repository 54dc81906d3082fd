package com.veldano.cluster.plugin.api;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {

	@SerializedName("data")
	private Object data;

	@SerializedName("status")
	private int status;

	@SerializedName("timestamp")
	private long timestamp;

	public ApiResponse(Object data, int status, long timestamp) {
		this.data = data;
		this.status = status;
		this.timestamp = timestamp;
	}

	public ApiResponse(int status, long timestamp) {
		this(null, status, timestamp);
	}
}
