/*
 * A named StreamTest step that disconnects whatever RTMP client the restreamer currently holds.
 */
package com.veldano.cluster.plugin.agent;

import com.veldano.util.test.StreamTest;

import org.red5.client.net.rtmp.RTMPClient;

class RestreamerDisconnectTest extends StreamTest {

	final ClusterRestreamer restreamer;

	RestreamerDisconnectTest(ClusterRestreamer restreamer, String name) {
		super(name);
		this.restreamer = restreamer;
	}

	@Override
	public void doTest() {
		RTMPClient client = restreamer.client.get();
		client.disconnect();
	}

}
