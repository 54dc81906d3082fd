package com.veldano.rtsp.rtp.handlers;

import com.veldano.media.sdp.SDPTrack;
import com.veldano.rtsp.rtp.handlers.codec.MPEG4;
import com.veldano.rtsp.rtp.handlers.codec.RTPCodec;
import com.veldano.rtsp.rtp.handlers.codec.Speex;

/**
 * Stand-in for the media server's RTP codec lookup by the track's encoding.
 */
public class RTPCodecFactory {

	public static RTPCodec getCodec(SDPTrack track) {
		String encoding = track.getEncoding().toLowerCase();
		if ("mpeg4-generic".equals(encoding)) {
			return new MPEG4(track);
		} else if ("speex".equals(encoding)) {
			return new Speex();
		}
		return null;
	}

}
