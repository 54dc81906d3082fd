/*
 * Runs when the restreamer's RTMP client connection closes: marks the restreamer stopped and
 * disconnected, clears initiating and reports the closed stream proxy to the restreamer's handler.
 */
package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.plugin.ClusterPlugin;
import com.veldano.io.cycle.CrtcEvent;

class ClientClosedHandler implements Runnable {

	final RestreamerClientFactory factory;

	ClientClosedHandler(RestreamerClientFactory factory) {
		this.factory = factory;
	}

	@Override
	public void run() {

		// compareAndSet lets the close work run once per client; later closes do nothing until the
		// factory clears stopped when it builds a new client.
		if (factory.restreamer.stopped.compareAndSet(false, true)) {
			CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterRestreamer, restreamer closed");
			factory.restreamer.connected = false;

			factory.restreamer.stopped.set(true);
			factory.restreamer.initiating.set(false);

			factory.restreamer.handler.streamProxyConnectionClosed(factory.restreamer.host, factory.restreamer.port, factory.restreamer.context, factory.restreamer.playName);
			// Re-arms initiating, cleared just above, only in on-demand mode and only while the
			// restreamer is not halted.
			if (ClusterPlugin.STREAM_ON_DEMAND && !factory.restreamer.halted.get()) {
				// allow the on-demand stream to be initiated again
				factory.restreamer.initiating.set(true);
			}
		}
	}

}
