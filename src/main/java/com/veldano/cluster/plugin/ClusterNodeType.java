/*
 * Maps each cluster node role to its lower-case configuration identifier. valueOfById looks a role
 * up through a map built once when the enum loads, and an unknown or differently cased id gives
 * null.
 */
package com.veldano.cluster.plugin;

import java.util.HashMap;
import java.util.Map;

public enum ClusterNodeType {
	
	TYPE_OFF("off")
	,TYPE_AUTO("auto")
	,TYPE_ORIGIN("origin")
	,TYPE_EDGE("edge")
	,TYPE_RELAY("relay")
	,TYPE_TRANSCODER("transcoder")
	;

	final String identifier;
	
	ClusterNodeType(String id) {
		identifier = id;
	}
	
	final static Map<String, ClusterNodeType> typesById;
	
	static {
		typesById = new HashMap<String, ClusterNodeType>();
		for (ClusterNodeType cnt : ClusterNodeType.values()) {
			typesById.put(cnt.identifier, cnt);
		}
	}
	
	static public ClusterNodeType valueOfById(String id) {
		return typesById.get(id);
	}
	
}
