package com.veldano.cluster.plugin.mbr;

/**
 * Waits for the reconnect timer and reopens the publisher while the side stream is running.
 */
class ReconnectTimerTask implements Runnable {

	final MIRVSideStream stream;
	final MIRVForwardingPublisher publisher;

	ReconnectTimerTask(MIRVSideStream stream, MIRVForwardingPublisher publisher) {
		this.stream = stream;
		this.publisher = publisher;
	}

	@Override
	public void run() {

		if (!stream.running) {
			return;
		}
		// Running is checked before and after the sleep, so a stop during the wait skips the
		// reopen. An interrupt also cancels it.
		try {
			Thread.sleep(MIRVSideStream.RECONNECT_TIMER);
		} catch (InterruptedException cause) {
			return;
		}
		if (stream.running) {
			publisher.reopen();
		}

	}
}
