package com.veldano.rtsp.rtp.handlers.codec;

import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.AudioData;

import com.veldano.media.sdp.SDPTrack;

/**
 * Stand-in for the media server's AAC (mpeg4-generic) codec: the AAC sequence header from the
 * track's config.
 */
public class MPEG4 implements RTPCodec {

	private final SDPTrack track;

	public MPEG4(SDPTrack track) {
		this.track = track;
	}

	@Override
	public IEvent getPrivateData(int index) {
		String config = track.getParameters().get("config");
		if (config == null) {
			return null;
		}
		try {
			byte[] asc = Hex.decodeHex(config.toCharArray());
			IoBuffer buf = IoBuffer.allocate(2 + asc.length);
			buf.put((byte) 0xaf).put((byte) 0).put(asc).flip();
			return new AudioData(buf);
		} catch (Exception e) {
			return null;
		}
	}

}
