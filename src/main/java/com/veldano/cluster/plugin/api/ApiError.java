package com.veldano.cluster.plugin.api;

import com.google.gson.annotations.SerializedName;

public class ApiError {

	@SerializedName("message")
	private String message;

	@SerializedName("status")
	private int status;

	public ApiError(String message, int status) {
		this.message = message;
		this.status = status;
	}
}
