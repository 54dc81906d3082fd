package com.veldano.override.api;

import com.veldano.override.IProStream;

/**
 * Stand-in for the media server's listener told when a published stream ends.
 */
public interface ProStreamTerminationEventListener {

	void streamStopped(IProStream stream);

}
