/*
 * Periodic health check for a restreamer's RTMP client. With an open connection it pings, unless
 * nothing has been read for over 30 seconds, in which case it reports a dry stream as a proxy
 * error. Without an open connection, whether it reports an error depends on the on-demand and halt
 * flags.
 */
package com.veldano.cluster.plugin.agent;

import org.red5.client.net.rtmp.RTMPClient;
import org.red5.server.net.rtmp.RTMPConnection;

class RestreamerPingTask implements Runnable {

	final ClusterRestreamer restreamer;

	RestreamerPingTask(ClusterRestreamer restreamer) {
		this.restreamer = restreamer;
	}

	@Override
	public void run() {

		if (restreamer.pinger.isDone()) {
			throw new RuntimeException("Ping task already done");
		}

		long sinceLastRead = System.currentTimeMillis();

		RTMPClient c = restreamer.client.get();

		RTMPConnection r = null;

		if ((r = c.getConnection()) != null && !r.isClosed()) {

			// Current time minus last read time: a last read at 100000 with now 131000 gives 31000
			// ms, which takes the dry-stream branch.
			sinceLastRead -= r.getIoSession().getLastReadTime();

			if (sinceLastRead > 30000) {
				// disconnect client we have not received a packet lately

				ClusterRestreamer.logger.warn("Dry stream, removing. Last packet ms:{}", sinceLastRead);
				restreamer.connected = false;
				restreamer.handler.streamProxyError(restreamer.host, restreamer.port, restreamer.context, restreamer.playName);

			} else {
				ClusterRestreamer.logger.debug("Do ping");
				r.ping();
			}

		} else if (!restreamer.onDemand.get() || restreamer.halted.get()) {
			if (restreamer.isHalted()) {
				restreamer.handler.streamProxyError(restreamer.host, restreamer.port, restreamer.context, restreamer.playName);
			}
		} else {

			// On-demand, not halted, yet unconnected: treated as a failure.
			ClusterRestreamer.logger.warn("Cannot ping remote connection");
			restreamer.handler.streamProxyError(restreamer.host, restreamer.port, restreamer.context, restreamer.playName);
		}

	}

}
