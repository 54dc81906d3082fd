/*
 * Same connect step as ConnectTask, except that the connect arguments come from the array given at
 * construction instead of the publisher's arguments field; the client, host and port still come
 * from the publisher.
 */
package com.veldano.cluster.plugin.mbr;

import java.util.Map;

import org.red5.server.api.service.IPendingServiceCallback;

class ConnectWithArgsTask implements Runnable {
	final Map params;
	final IPendingServiceCallback callback;
	final Object[] args;
	final MIRVForwardingPublisher publisher;
	ConnectWithArgsTask(MIRVForwardingPublisher publisher,Map params, IPendingServiceCallback callback,
			Object[] args) {
		this.publisher = publisher;
		this.params = params;
		this.callback = callback;
		this.args = args;
	}

	@Override
	public void run() {
		publisher.client.connect(publisher.destination.getHost(), publisher.destination.getPort(), params, callback, args);
	}
}
