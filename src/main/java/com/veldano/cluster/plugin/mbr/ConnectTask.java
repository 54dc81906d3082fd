/*
 * Runnable that opens a forwarding connection: when run, it makes the publisher's client connect
 * to the publisher's destination host and port with the given params and callback, passing the
 * publisher's own arguments.
 */
package com.veldano.cluster.plugin.mbr;

import java.util.Map;

import org.red5.server.api.service.IPendingServiceCallback;

class ConnectTask implements Runnable {
	final Map params;
	final IPendingServiceCallback callback;
	final MIRVForwardingPublisher publisher;
	ConnectTask(MIRVForwardingPublisher publisher, Map params, IPendingServiceCallback callback) {
		this.publisher = publisher;
		this.params = params;
		this.callback = callback;
	}

	@Override
	public void run() {
		publisher.client.connect(publisher.destination.getHost(), publisher.destination.getPort(), params, callback, publisher.arguments);
	}
}
