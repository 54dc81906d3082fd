/*
 * Checks that a stream proxy coupler builds an AVC configuration record and an AAC sequence header
 * from an SDP, and that a later SDP does not replace the audio config already taken.
 */
package com.veldano.cluster.plugin.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.VideoData;

public class StreamProxyCouplerTest {

	/**
	 * Reads the remaining bytes of a video or audio body, which moves the buffer's position to its
	 * end.
	 */
	private static byte[] data(IRTMPEvent event) {
		IoBuffer buf = event instanceof VideoData ? ((VideoData) event).getData() : ((AudioData) event).getData();
		byte[] b = new byte[buf.remaining()];
		buf.get(b);
		return b;
	}

	/**
	 * Only the audio config value varies between calls; the video lines stay fixed.
	 */
	private static String sdp(String config) {
		return "v=0\ns=s1\nm=audio 0 RTP/AVP 97\na=rtpmap:97 mpeg4-generic/44100/2\na=fmtp:97 streamtype=5; config=" + config
				+ "\nm=video 0 RTP/AVP 96\na=rtpmap:96 H264/90000\na=fmtp:96 packetization-mode=1; sprop-parameter-sets=Z0IAHg==,aM4=\n";
	}

	@Test
	public void configsAreBuiltFromTheSdpAndTheFirstAudioConfigStays() {
		StreamProxyCoupler coupler = new StreamProxyCoupler();
		coupler.setProxy(new VeldaNoStreamProxy(new Object[0]));
		// no drainer: the configs stay queued
		coupler.stopped.set(true);
		coupler.setSDP(sdp("1210"));
		coupler.setSDP(sdp("1190"));
		coupler.forceDispatchConfigs();
		// the AVC record from sprop-parameter-sets (SPS 67 42 00 1e, PPS 68 ce)
		byte[] sps = { 0x67, 0x42, 0x00, 0x1e };
		assertArrayEquals(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, 0x00, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 4, sps[0], sps[1], sps[2], sps[3], 1, 0, 2,
				0x68, (byte) 0xce }, data((IRTMPEvent) coupler.eventQueue.poll()));
		// the AAC sequence header from the first SDP's config
		assertArrayEquals(new byte[] { (byte) 0xaf, 0, 0x12, 0x10 }, data((IRTMPEvent) coupler.eventQueue.poll()));
		// Exactly two events were queued: one video config and one audio config.
		assertEquals(0, coupler.eventQueue.size());
	}

}
