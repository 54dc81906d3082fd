/*
 * Reports whether any model in the list has the given node's host, comparing hosts
 * case-insensitively and ignoring ports.
 */
package com.veldano.cluster.plugin.api;

import java.util.List;

public class ApiUtils {

	public static boolean exists(NodeModel node, List<NodeModel> modelList) {		
		for (NodeModel nm : modelList) {
			if (nm.getHost().equalsIgnoreCase(node.getHost())) {
				return true;
			}
		}
		return false;
	}
}
