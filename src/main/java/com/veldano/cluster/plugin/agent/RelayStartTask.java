/*
 * Starts the relay's proxy on the relay's name in live mode, logging any exception instead of
 * throwing it.
 */
package com.veldano.cluster.plugin.agent;

class RelayStartTask implements Runnable {

	final ClusterRelay relay;

	RelayStartTask(ClusterRelay relay) {
		this.relay = relay;
	}

	@Override
	public void run() {
		try {
			relay.proxy.start(relay.name, "live");
		} catch (Exception e) {
			ClusterRelay.logger.error("", e);
		}
	}

}
