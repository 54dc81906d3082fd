package com.veldano.override;

import org.red5.server.api.stream.IStreamListener;

/**
 * Stand-in for the media server's side stream: an object attached to a published stream that
 * follows its life.
 */
public interface ISideStream extends IStreamListener {

	String getId();

	boolean onAttach(ProStream stream);

	void onRemove();

	void onActivate();

	void onDeactivate();

	void onRecord(String streamName, boolean started);

	void onAddSubscriber(ISideStreamSubscriber subscriber);

	void onRemoveSubscriber(ISideStreamSubscriber subscriber);

}
