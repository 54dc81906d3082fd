package com.veldano.cluster.plugin.agent;

import java.util.function.UnaryOperator;

import org.red5.client.net.rtmp.RTMPClient;

/**
 * Supplies the restreamer's client, creating one only when none exists.
 */
class RestreamerClientFactory implements UnaryOperator<RTMPClient> {

	final ClusterRestreamer restreamer;

	RestreamerClientFactory(ClusterRestreamer restreamer) {
		this.restreamer = restreamer;
	}

	/**
	 * Creates a new client with its close, exception and connect handlers when
	 * none exists yet, otherwise returns the existing one.
	 */
	public RTMPClient createClient(RTMPClient oldClient) {

		if (oldClient == null) {

			ClusterRestreamer.logger.debug("Creating new client");
			RTMPClient newClient = new RTMPClient();
			newClient.setConnectionClosedHandler(new ClientClosedHandler(this));
			newClient.setExceptionHandler(new ClientErrorHandler(this));
			restreamer.callback = new ConnectResultCallback(this, newClient);
			// Resets stopped so the close handler's compareAndSet can fire once for this new
			// client.
			restreamer.stopped.set(false);
			return newClient;

		} else {

			ClusterRestreamer.logger.debug("reuse rtmp client");

			return oldClient;
		}

	}

	@Override
	public RTMPClient apply(RTMPClient t) {
		return createClient(t);
	}

}
