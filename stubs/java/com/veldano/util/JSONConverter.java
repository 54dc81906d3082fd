package com.veldano.util;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

import org.red5.server.net.rtmp.message.SharedObjectTypeMapping;
import org.red5.server.so.ISharedObjectEvent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * Stand-in for the media server's JSON helper: shared-object messages as JSON
 * ({"name", "version", "persistent", "data": {"events": [{"subtype", "attribute", "value",
 * "method"}]}}, subtype being the RTMP event code) and JSON objects as maps.
 */
public class JSONConverter {

	private static final Gson gson = new Gson();

	public static String toJson(String name, int version, boolean persistent, Set<ISharedObjectEvent> events) {
		JsonArray list = new JsonArray();
		for (ISharedObjectEvent event : events) {
			JsonObject item = new JsonObject();
			item.addProperty("subtype", SharedObjectTypeMapping.toByte(event.getType()));
			if (event.getType() == ISharedObjectEvent.Type.CLIENT_SEND_MESSAGE || event.getType() == ISharedObjectEvent.Type.SERVER_SEND_MESSAGE) {
				item.addProperty("method", event.getKey());
				item.add("value", gson.toJsonTree(event.getValue()));
			} else if (event.getKey() == null && event.getValue() != null) {
				item.add("attributes", gson.toJsonTree(event.getValue()));
			} else {
				item.addProperty("attribute", event.getKey());
				item.add("value", gson.toJsonTree(event.getValue()));
			}
			list.add(item);
		}
		JsonObject data = new JsonObject();
		data.add("events", list);
		JsonObject message = new JsonObject();
		message.addProperty("name", name);
		message.addProperty("version", version);
		message.addProperty("persistent", persistent);
		message.add("data", data);
		return message.toString();
	}

	public static Map<String, Object> toMap(String json) {
		Type type = new TypeToken<Map<String, Object>>() {}.getType();
		return gson.fromJson(json, type);
	}

}
