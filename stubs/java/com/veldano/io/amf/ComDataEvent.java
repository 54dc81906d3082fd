package com.veldano.io.amf;

import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;

import com.veldano.io.amf.classes.StreamData;

/**
 * Stand-in for the media server's stream data event: an event whose object is a StreamData.
 */
public class ComDataEvent implements IEvent {

	private final StreamData data;

	private ComDataEvent(StreamData data) {
		this.data = data;
	}

	public static ComDataEvent build(StreamData data) {
		return new ComDataEvent(data);
	}

	@Override
	public Type getType() {
		return Type.STREAM_DATA;
	}

	@Override
	public Object getObject() {
		return data;
	}

	@Override
	public boolean hasSource() {
		return false;
	}

	@Override
	public IEventListener getSource() {
		return null;
	}

}
