package com.veldano.override.internal;

import java.lang.ref.Reference;

import com.veldano.override.ProStream;

/**
 * Stand-in for the media server's listener told when a stream's subscriber count changes.
 */
public interface StreamSubscriberStateListener {

	void update(Reference<ProStream> ref, StreamSubscriberState state);

}
