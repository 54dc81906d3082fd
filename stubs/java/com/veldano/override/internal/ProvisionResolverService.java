package com.veldano.override.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldano.cluster.streams.Provision;
import com.veldano.cluster.streams.ProvisionIndex;

/**
 * Stand-in for the media server's provision store: an in-memory index of provisions by guid.
 * Requests carry {"provisioning": {"guid": ..., "streams": [...]}}.
 */
public class ProvisionResolverService implements ProvisionIndex {

	public static final String CALL_PROVISION_CREATE = "provision.create";

	public static final String CALL_PROVISION_UPDATE = "provision.update";

	public static final String CALL_PROVISION_DELETE = "provision.delete";

	public static ProvisionResolverService INSTANCE;

	private static final Map<String, List<Provision>> store = new ConcurrentHashMap<>();

	public ProvisionResolverService() {
		INSTANCE = this;
		providers.add(this);
	}

	/** Adds one provision, as sent between nodes by Provision.toJson. */
	public static void insert(JsonObject provision) {
		add(Provision.fromJson(provision));
	}

	private static void add(Provision p) {
		List<Provision> group = store.computeIfAbsent(p.getGuid(), g -> new CopyOnWriteArrayList<>());
		group.removeIf(old -> old.getStreamName().equals(p.getStreamName()));
		group.add(p);
	}

	public static void delete(Provision provision) {
		List<Provision> group = store.get(provision.getGuid());
		if (group != null) {
			group.removeIf(p -> p.getStreamName().equals(provision.getStreamName()));
			if (group.isEmpty()) {
				store.remove(provision.getGuid());
			}
		}
	}

	/** Stores every stream of the request under its guid, beside those already there. */
	public static List<Provision> provisionCreate(JsonObject request) {
		List<Provision> created = parse(request);
		for (Provision p : created) {
			add(p);
		}
		return created;
	}

	/** Replaces the streams of the request's guid with those of the request. */
	public static List<Provision> provisionUpdate(JsonObject request) {
		List<Provision> updated = parse(request);
		if (!updated.isEmpty()) {
			store.put(updated.get(0).getGuid(), new CopyOnWriteArrayList<>(updated));
		}
		return updated;
	}

	/** Removes the request's guid; null when it was not there. */
	public static List<Provision> provisionDelete(JsonObject request) {
		JsonObject provisioning = request.getAsJsonObject("provisioning");
		return store.remove(provisioning.get("guid").getAsString());
	}

	public static void ProvisionClear() {
		store.clear();
	}

	@Override
	public Provision resolveProvision(String contextPath, String streamName) {
		String guid = Provision.makeGuid(contextPath, streamName);
		for (List<Provision> group : store.values()) {
			for (Provision p : group) {
				if (guid.equals(Provision.makeGuid(p.getContextPath(), p.getStreamName()))) {
					return p;
				}
			}
		}
		return null;
	}

	@Override
	public List<Provision> resolveProvisions(String guid) {
		List<Provision> group = store.get(guid);
		return group == null ? new ArrayList<>() : new ArrayList<>(group);
	}

	private static List<Provision> parse(JsonObject request) {
		JsonObject provisioning = request.getAsJsonObject("provisioning");
		String guid = provisioning.get("guid").getAsString();
		List<Provision> result = new ArrayList<>();
		for (JsonElement stream : provisioning.getAsJsonArray("streams")) {
			JsonObject entry = stream.getAsJsonObject().deepCopy();
			entry.addProperty("guid", guid);
			result.add(Provision.fromJson(entry));
		}
		return result;
	}

}
