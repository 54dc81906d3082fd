package com.veldano.cluster.streams;

import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * One stream of a provisioning: its group (guid), where it lives, its quality level, its
 * parameters and the ingest nodes it goes to. In JSON as one entry of provisioning.streams, with
 * the guid beside it.
 */
public class Provision {

	// whole numbers stay Integer, the transcoder casts them
	private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(in -> {
		String number = in.nextString();
		try {
			return Integer.valueOf(number);
		} catch (NumberFormatException e) {
			return Double.valueOf(number);
		}
	}).create();

	private String guid;

	@SerializedName("context")
	private String contextPath;

	@SerializedName("name")
	private String streamName;

	@SerializedName("level")
	private int qualityLevel;

	private Map<String, Object> parameters;

	private List<Ingest> primaries;

	private List<Ingest> secondaries;

	/**
	 * The guid of a stream: its context path without surrounding slashes, a slash and its name.
	 */
	public static String makeGuid(String contextPath, String streamName) {
		String path = contextPath == null ? "" : contextPath.replaceAll("^/+|/+$", "");
		return path + "/" + streamName;
	}

	public static Provision fromJson(JsonObject json) {
		return gson.fromJson(json, Provision.class);
	}

	public String toJson() {
		return gson.toJson(this);
	}

	public String getGuid() {
		return guid;
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getStreamName() {
		return streamName;
	}

	public int getQualityLevel() {
		return qualityLevel;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public List<Ingest> getPrimaries() {
		return primaries;
	}

	public List<Ingest> getSecondaries() {
		return secondaries;
	}

}
