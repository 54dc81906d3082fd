package com.veldano.rtsp.rtp.handlers.codec;

import org.red5.server.api.event.IEvent;

/**
 * Stand-in for the media server's Speex codec; Speex has no configuration event.
 */
public class Speex implements RTPCodec {

	@Override
	public IEvent getPrivateData(int index) {
		return null;
	}

}
