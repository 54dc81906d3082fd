package com.veldano.rtsp.util;

import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.IStreamCodecInfo;
import org.red5.server.api.scope.IScope;

import com.veldano.media.sdp.SDPTrack;
import com.veldano.media.sdp.SessionDescription;

/**
 * Stand-in for the media server's RTSP helpers: the SDP of a live stream, written from its codec
 * configurations (H264 sprop-parameter-sets from the AVC decoder configuration record, AAC with
 * its config in hex).
 */
public class RTSPIO {

	private static final int[] AAC_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

	public static SessionDescription createSDP(IScope scope, String name) {
		IStreamCodecInfo info = scope.getBroadcastScope(name).getClientBroadcastStream().getCodecInfo();
		SDPTrack audio = null;
		SDPTrack video = null;
		IoBuffer aac = info.getAudioCodec() == null ? null : info.getAudioCodec().getDecoderConfiguration();
		if (aac != null) {
			// after the two tag bytes: the AudioSpecificConfig
			byte[] config = bytes(aac, 2);
			int rate = AAC_RATES[((config[0] & 0x07) << 1) | ((config[1] >> 7) & 0x01)];
			int channels = (config[1] & 0x78) >> 3;
			audio = new SDPTrack("audio", 97, "mpeg4-generic/" + rate + "/" + channels);
			audio.getParameters().put("streamtype", "5");
			audio.getParameters().put("mode", "AAC-hbr");
			audio.getParameters().put("config", Hex.encodeHexString(config));
			audio.getParameters().put("sizeLength", "13");
			audio.getParameters().put("indexLength", "3");
			audio.getParameters().put("indexDeltaLength", "3");
		}
		IoBuffer avc = info.getVideoCodec() == null ? null : info.getVideoCodec().getDecoderConfiguration();
		if (avc != null) {
			// after the five tag bytes: the AVC decoder configuration record
			byte[] record = bytes(avc, 5);
			int spsLen = ((record[6] & 0xff) << 8) | (record[7] & 0xff);
			int ppsOfs = 8 + spsLen + 3;
			int ppsLen = ((record[ppsOfs - 2] & 0xff) << 8) | (record[ppsOfs - 1] & 0xff);
			Base64.Encoder b64 = Base64.getEncoder();
			video = new SDPTrack("video", 96, "H264/90000");
			video.getParameters().put("packetization-mode", "1");
			video.getParameters().put("profile-level-id", Hex.encodeHexString(new byte[] { record[1], record[2], record[3] }));
			video.getParameters().put("sprop-parameter-sets", b64.encodeToString(Arrays.copyOfRange(record, 8, 8 + spsLen)) + ","
					+ b64.encodeToString(Arrays.copyOfRange(record, ppsOfs, ppsOfs + ppsLen)));
		}
		return new SessionDescription(name, audio, video);
	}

	private static byte[] bytes(IoBuffer buf, int skip) {
		IoBuffer data = buf.asReadOnlyBuffer();
		data.rewind();
		data.skip(skip);
		byte[] result = new byte[data.remaining()];
		data.get(result);
		return result;
	}

}
