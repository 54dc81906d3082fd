package com.veldano.rtsp.rtp.handlers.codec;

import org.red5.server.api.event.IEvent;

/**
 * Stand-in for the media server's RTP codec: rebuilds a stream's codec configuration event.
 */
public interface RTPCodec {

	IEvent getPrivateData(int index);

}
