package com.veldano.override.internal;

/**
 * Stand-in for the media server's subscriber state of a published stream.
 */
public class StreamSubscriberState {

	private final int count;

	private final boolean keepAliveState;

	public StreamSubscriberState(int count, boolean keepAliveState) {
		this.count = count;
		this.keepAliveState = keepAliveState;
	}

	public int getCount() {
		return count;
	}

	public boolean isKeepAliveState() {
		return keepAliveState;
	}

}
