package com.veldano.cluster.plugin.mbr;

import org.red5.server.net.rtmp.event.Notify;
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
		// Each proxy gets its own notify over the parent's data, since sending reads the buffer.
		RTMPMessage m = RTMPMessage.build(new Notify(parent.notify.getData().duplicate().rewind()), parent.notify.getTimestamp());
		publisher.publishStreamData(m);
	}

}
