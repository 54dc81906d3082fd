package com.veldano.cluster.plugin.mbr;

/**
 * Reconnect retry: waits ten seconds and reopens the publisher while the side stream is running.
 */
class ReconnectRetryTask implements Runnable {

	final MIRVSideStream stream;
	final MIRVForwardingPublisher publisher;

	ReconnectRetryTask(MIRVSideStream stream, MIRVForwardingPublisher publisher) {
		this.stream = stream;
		this.publisher = publisher;
	}

	@Override
	public void run() {

		if (!stream.running) {
			return;
		}
		try {
			// Waits for the reconnect timer. An interrupt ends the task without reopening, and
			// running is checked again afterward.
			Thread.sleep(MIRVSideStream.RECONNECT_TIMER);
		} catch (InterruptedException cause) {
			return;
		}
		if (stream.running) {
			publisher.reopen();
		}

	}
}
