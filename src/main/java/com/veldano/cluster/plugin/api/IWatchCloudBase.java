/*
 * Declares operations keyed by a guid that take and return Gson JsonObject values, plus one that
 * turns a Provision into a JsonObject.
 */
package com.veldano.cluster.plugin.api;

import com.google.gson.JsonObject;
import com.veldano.cluster.streams.Provision;

public interface IWatchCloudBase {

	JsonObject report(String guid, JsonObject request);

	JsonObject publishStart(String guid, JsonObject request);

	JsonObject removeEdge(String guid, String edgeHost);

	JsonObject edgeClosed(String guid, String edgeHost);

	JsonObject getRole(String guid, String host, JsonObject request);

	JsonObject publishStop(String guid, JsonObject request);

	@SuppressWarnings("rawtypes")
	JsonObject serializeProvision(Provision provision);

}
