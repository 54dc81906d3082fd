/*
 * Starts an edge whose licence is never validated. It must keep its configured node type but start
 * no cluster, have no parents and resolve no cluster service.
 */
package com.veldano.cluster.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.veldano.plugin.VeldaNoPlugin;

public class PlainStartTest {

	@Test
	public void aNodeWhoseLicenceIsRefusedStartsNoCluster() throws Exception {
		ClusterPlugin plugin = TestNode.start("edge", false);
		assertEquals("edge", plugin.getConfiguration().getNodeType());
		assertNull(VeldaNoPlugin.getCluster());
		assertEquals(0, ClusterNode.getParents().size());
		assertNull(new ClusterServiceResolver().resolveService(null, "cluster.getSDP"));
	}

}
