package com.veldano.cluster.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

import com.veldano.cluster.ClusterConfiguration;
import com.veldano.cluster.plugin.agent.ClusterConnection;
import com.veldano.plugin.VeldaNoPlugin;

public class ClusterNodeTest {

	@After
	public void reset() {
		ClusterNode.children.clear();
		ClusterNode.nodeId = "undefined";
		VeldaNoPlugin.setClusterAgent(null);
	}

	private static ClusterConnection child(String ip, boolean privateInstance) {
		ClusterConnection child = new ClusterConnection(ClusterConnection.Type.Edge);
		child.setPublicIp(ip);
		child.setPublicPort(1935);
		child.setPrivateInstance(privateInstance);
		return child;
	}

	@Test
	public void nodeTypeLookupIsExact() {
		assertEquals(ClusterNodeType.TYPE_TRANSCODER, ClusterNodeType.valueOfById("transcoder"));
		assertNull(ClusterNodeType.valueOfById("Edge"));
	}

	@Test
	public void getHandsOutPublicChildrenThenThisNode() {
		ClusterPlugin plugin = new ClusterPlugin();
		ClusterConfiguration config = new ClusterConfiguration();
		config.setPublicIp("10.0.0.1");
		config.setPublicPort(1935);
		plugin.setConfiguration(config);
		VeldaNoPlugin.setClusterAgent(plugin);
		assertNull(ClusterNode.get());
		ClusterNode.nodeId = "node-00";
		ClusterNode.children.add(child("10.0.0.2", false));
		ClusterNode.children.add(child("10.0.0.3", true));
		ClusterNode.children.add(child("10.0.0.4", false));
		String[] expected = { "10.0.0.2:1935", "10.0.0.4:1935", "10.0.0.1:1935", "10.0.0.2:1935" };
		for (String host : expected) {
			assertEquals(host, ClusterNode.get());
		}
		config.setPrivateInstance(true);
		ClusterNode.children.clear();
		assertEquals("NONE", ClusterNode.get());
	}

}
