package com.veldano.rtsp.rtp.handlers.codec;

import java.util.Base64;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.VideoData;

import com.veldano.media.sdp.SDPTrack;

/**
 * Stand-in for the media server's H264 codec: the AVC sequence header from the track's
 * sprop-parameter-sets.
 */
public class H264 implements RTPCodec {

	private SDPTrack track;

	public void setTrack(SDPTrack track) {
		this.track = track;
	}

	@Override
	public IEvent getPrivateData(int index) {
		String sets = track.getParameters().get("sprop-parameter-sets");
		if (sets == null || !sets.contains(",")) {
			return null;
		}
		byte[] sps = Base64.getDecoder().decode(sets.split(",")[0].trim());
		byte[] pps = Base64.getDecoder().decode(sets.split(",")[1].trim());
		IoBuffer buf = IoBuffer.allocate(16 + sps.length + pps.length);
		buf.put(new byte[] { 0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1 });
		buf.putShort((short) sps.length).put(sps).put((byte) 1).putShort((short) pps.length).put(pps).flip();
		return new VideoData(buf);
	}

}
