package com.veldano.cluster.plugin.mbr;

import org.red5.server.stream.message.RTMPMessage;

/**
 * Publishes the parent task's notify to a forwarding publisher.
 */
class PublishDataTask implements Runnable {

	final NotifyDispatchTask parent;
	final MIRVForwardingPublisher publisher;

	PublishDataTask(NotifyDispatchTask parent, MIRVForwardingPublisher publisher) {
		this.parent = parent;
		this.publisher = publisher;
	}

	@Override
	public void run() {
		// Builds a fresh message on each run, but every proxy shares the parent notify's data.
		RTMPMessage m = RTMPMessage.build(parent.notify);
		publisher.publishStreamData(m);
	}

}
