/*
 * Tests a side stream that turns received AVC tags into start-code streams for encoding and turns
 * encoded access units back into tags per variant level. withVariants sets up a source at level 1
 * and two sized variants, which land in states in order: states[0] holds level 2 and states[1]
 * holds level 3. Other tests fill a state's output queues and run the side stream's loop on its
 * own thread, guarded by the running flag, to check dispatch order, notify fan-out and shutdown.
 */
package com.veldano.cluster.plugin.mbr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;
import org.red5.server.api.event.IEvent;
import org.red5.server.messaging.IMessage;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.BaseEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.stream.message.RTMPMessage;

import com.google.gson.JsonParser;
import com.veldano.cluster.streams.Provision;
import com.veldano.override.ProStream;

public class MIRVSideStreamTest {

	static final byte[] SPS = { 0x67, 0x42, 0x00, 0x1e };

	static final byte[] PPS = { 0x68, (byte) 0xce };

	/**
	 * Keeps only the low 8 bits of each value, so 0xff becomes the byte -1.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		// Auto-expand lets the parts exceed the 64-byte starting size; flip then exposes exactly
		// what was written.
		IoBuffer buf = IoBuffer.allocate(64).setAutoExpand(true);
		for (byte[] part : parts) {
			buf.put(part);
		}
		buf.flip();
		byte[] b = new byte[buf.remaining()];
		buf.get(b);
		return b;
	}

	private static byte[] data(BaseEvent event) {
		return data(event instanceof VideoData ? ((VideoData) event).getData() : ((AudioData) event).getData());
	}

	/**
	 * Consumes the buffer: afterwards its remaining count is zero.
	 */
	private static byte[] data(IoBuffer buf) {
		byte[] b = new byte[buf.remaining()];
		buf.get(b);
		return b;
	}

	/**
	 * All provisions share guid live/s and context live; parameters is inserted as raw JSON
	 * members.
	 */
	private static Provision provision(String name, int level, String parameters) {
		return Provision.fromJson(JsonParser.parseString("{\"guid\":\"live/s\",\"context\":\"live\",\"name\":\"" + name + "\",\"level\":" + level
				+ ",\"parameters\":{" + parameters + "}}").getAsJsonObject());
	}

	private static MIRVSideStream withVariants() {
		MIRVSideStream side = new MIRVSideStream(null, "s", null);
		side.setProvision(provision("s", 1, ""));
		side.setVariants(Arrays.asList(provision("s", 1, ""), provision("s_2", 2, "\"videoWidth\":640,\"videoHeight\":360"),
				provision("s_3", 3, "\"videoWidth\":320,\"videoHeight\":180,\"videoBR\":1000")));
		return side;
	}

	@Test
	public void avcTagsBecomeStartCodeStreamsAndBack() throws Exception {
		MIRVSideStream side = withVariants();
		// a configuration record in, its SPS and PPS behind start codes out
		side.packetReceived(null, new VideoData(IoBuffer.wrap(concat(bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, 0xff, 0xe1, 0, 4), SPS,
				bytes(1, 0, 2), PPS))));
		assertArrayEquals(concat(bytes(0, 0, 0, 1), SPS, bytes(0, 0, 0, 1), PPS), side.videoInput.poll().data);
		// length-prefixed NAL units in, start codes out
		side.packetReceived(null, new VideoData(IoBuffer.wrap(bytes(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 0x9a, 0, 0, 0, 1, 0x41))));
		assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 0x9a, 0, 0, 0, 1, 0x41), side.videoInput.poll().data);
		// an output access unit of level 3 back into tags: the record before the first IDR
		byte[] idr = bytes(0x65, 0x88, 0x84, 0x21);
		// Level 3 at timestamp 40: the SPS and PPS units become a configuration record, and the
		// IDR becomes a frame tag of its own.
		side.receiveVideo(3, 40, ByteBuffer.wrap(concat(bytes(0, 0, 0, 1), SPS, bytes(0, 0, 0, 1), PPS, bytes(0, 0, 0, 1), idr)));
		ProcessState level3 = side.states[1];
		VideoData config = level3.videoOutput.poll();
		assertArrayEquals(concat(bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, 0xff, 0xe1, 0, 4), SPS, bytes(1, 0, 2), PPS), data(config));
		VideoData frame = level3.videoOutput.poll();
		// The IDR's four bytes get a length prefix of 0 0 0 4 after the tag header.
		assertArrayEquals(concat(bytes(0x17, 1, 0, 0, 0, 0, 0, 0, 4), idr), data(frame));
		assertEquals(40, frame.getTimestamp());
	}

	@Test
	public void aVariantWithoutBitrateGetsTwiceItsPixelCount() {
		MIRVSideStream side = withVariants();
		// s_2 has no bitrate, so it gets 2 × 640 × 360 = 460800; s_3 keeps its own 1000.
		assertEquals(460800, side.states[0].provision.getParameters().get("videoBR"));
		assertEquals(1000, side.states[1].provision.getParameters().get("videoBR"));
	}

	@Test
	public void variantsAreDispatchedInTimestampOrder() throws Exception {
		MIRVSideStream side = withVariants();
		List<String> order = new ArrayList<>();
		// Records what the loop dispatches for s_2 as its kind and timestamp instead of sending it
		// anywhere.
		side.streams.put("s_2", new ProStream() {
			@Override
			public void dispatchEvent(IEvent event) {
				order.add((event instanceof VideoData ? "video " : "audio ") + ((BaseEvent) event).getTimestamp());
			}
		});
		ProcessState state = side.states[0];
		// Each pair is a kind (1 for video, 0 for audio) and a timestamp, queued as video 40,
		// audio 20, audio 40.
		for (int[] item : new int[][] { { 1, 40 }, { 0, 20 }, { 0, 40 } }) {
			BaseEvent event = item[0] == 1 ? new VideoData(IoBuffer.wrap(bytes(0x27, 1))) : new AudioData(IoBuffer.wrap(bytes(0xaf, 1)));
			event.setTimestamp(item[1]);
			if (event instanceof VideoData) {
				state.videoOutput.add((VideoData) event);
			} else {
				state.audioOutput.add((AudioData) event);
			}
		}
		Thread loop = new Thread(side);
		// Set before the thread starts, and cleared below so the loop can end.
		side.running = true;
		loop.start();
		// Waits up to 50 × 20 ms, about 1 s, for all three events.
		for (int i = 0; i < 50 && order.size() < 3; i++) {
			Thread.sleep(20);
		}
		side.running = false;
		loop.join(2000);
		// the earliest first; on a tie video goes before audio
		assertEquals(Arrays.asList("audio 20", "video 40", "audio 40"), order);
	}

	@Test
	public void aNotifyReachesEveryProxyWhole() throws Exception {
		MIRVSideStream side = withVariants();
		List<byte[]> sent = new CopyOnWriteArrayList<>();
		for (int i = 0; i < 2; i++) {
			// Each proxy reads the body to its end, so a single buffer read once would leave the
			// second proxy with nothing; both proxies must get the full bytes.
			side.states[0].proxies.add(new MIRVForwardingPublisher() {
				@Override
				public synchronized void publishStreamData(IMessage message) {
					// read as sending reads it
					sent.add(data(((Notify) ((RTMPMessage) message).getBody()).getData()));
				}
			});
		}
		byte[] text = bytes(2, 0, 10, 'o', 'n', 'T', 'e', 'x', 't', 'D', 'a', 't', 'a');
		new NotifyDispatchTask(side, new ProStream() {
			@Override
			public void dispatchEvent(IEvent event) {
			}
		}, new Notify(IoBuffer.wrap(text)), 0).run();
		// Gives both sends up to 50 × 20 ms to arrive.
		for (int i = 0; i < 50 && sent.size() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals(2, sent.size());
		assertArrayEquals(text, sent.get(0));
		assertArrayEquals(text, sent.get(1));
	}

	@Test
	public void theLoopEndsWhenTheStreamStopsBeforeItsVariantsAreSet() throws Exception {
		// a variant without its size stops setVariants
		MIRVSideStream side = new MIRVSideStream(null, "s", null);
		side.setProvision(provision("s", 1, ""));
		// s_2 has no size here, unlike in withVariants.
		side.setVariants(Arrays.asList(provision("s", 1, ""), provision("s_2", 2, "")));
		Thread loop = new Thread(side);
		side.running = true;
		loop.start();
		Thread.sleep(300);
		side.running = false;
		loop.join(2000);
		// Stopping must end the loop within the 2 s join even though setVariants stopped early.
		assertFalse(loop.isAlive());
	}

}
