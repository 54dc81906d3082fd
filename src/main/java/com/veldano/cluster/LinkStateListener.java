package com.veldano.cluster;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Told when a link to an origin is acked or closed, or a link from an edge is closed.
 */
public interface LinkStateListener {

	Set<LinkStateListener> linkListeners = new CopyOnWriteArraySet<LinkStateListener>();

	void originAck(String host);

	void originClose(String host);

	void edgeClose(String host);

}
