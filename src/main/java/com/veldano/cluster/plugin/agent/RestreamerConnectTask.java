/*
 * Connects the restreamer's current client to the origin, using the restreamer's host, port,
 * parameters, connect callback and arguments, but only while the restreamer is not halted.
 */
package com.veldano.cluster.plugin.agent;

import org.red5.client.net.rtmp.RTMPClient;

class RestreamerConnectTask implements Runnable {

	final ClusterRestreamer restreamer;

	RestreamerConnectTask(ClusterRestreamer restreamer) {
		this.restreamer = restreamer;
	}
	
	@Override
	public void run() {

		ClusterRestreamer.logger.info("Connecting restreamer to Origin {} {}", restreamer.host, String.valueOf(restreamer.callback));

		//if not halted
		if (!restreamer.halted.get()) {
			// The client reference must already hold a client, as the factory supplies.
			RTMPClient client = restreamer.client.get();
			client.connect(restreamer.host, restreamer.port, restreamer.defParams, restreamer.callback, restreamer.connectArgs);
		}
	}
}
