/*
 * Cluster ping message; it adds no fields beyond the BaseClusterMessage map.
 */
package com.veldano.cluster.plugin.message;

public class ClusterPing extends BaseClusterMessage {

	private static final long serialVersionUID = 4350690214007921291L;

}
