package com.veldano.cluster.plugin.mbr;

import com.veldano.override.ProStream;

import org.red5.server.net.rtmp.event.Notify;

/**
 * Dispatches a notify to a stream and forwards it to all proxies of the state at the given index.
 */
class NotifyDispatchTask implements Runnable {

	final MIRVSideStream side;
	final ProStream proStream;
	final Notify notify;
	final int index;

	NotifyDispatchTask(MIRVSideStream side, ProStream proStream, Notify notify, int index) {
		this.side = side;
		this.proStream = proStream;
		this.notify = notify;
		this.index = index;
	}

	@Override
	public void run() {
		// dispatch this notify to the stream
		proStream.dispatchEvent(notify);
		// reset the position for all proxies
		notify.getData().rewind();
		// Each proxy task rebuilds its message later from this same notify, so the data is rewound
		// after local dispatch.
		for (MIRVForwardingPublisher publisher : side.states[index].proxies) {
			try {
				// A failed submit is logged and skipped so the remaining proxies still get the
				// notify.
				side.submitTask(side.states[index].streamName, new PublishDataTask(this, publisher));
			} catch (Exception cause) {
				MIRVSideStream.logger.error("", cause);
			}
		}
	}

}
