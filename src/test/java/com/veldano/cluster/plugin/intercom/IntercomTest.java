/*
 * Runs an intercom on this machine and feeds it through plugs and raw sockets as an origin would,
 * while monitors stand for the edge's streams. Both tests collect data events as text in one
 * shared queue. They cover password handshakes, context lookup, frames that arrive split or joined
 * across writes, and frames with a bad header.
 */
package com.veldano.cluster.plugin.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventDispatcher;

import com.veldano.cluster.plugin.intercom.model.PatchBay;
import com.veldano.io.amf.ComDataEvent;
import com.veldano.io.amf.classes.StreamData;

/**
 * An intercom on this machine; plugs and raw frames as the origin sends them; monitors as the
 * edge's streams hold them.
 */
public class IntercomTest {

	static Intercom intercom;

	static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void startIntercom() {
		// Set before the intercom starts, so the server and the plugs use the same password.
		XLRSocket.PASSWORD = "digest";
		intercom = new Intercom();
		intercom.start();
	}

	@AfterClass
	public static void stopIntercom() {
		intercom.stop();
	}

	/**
	 * The monitor's receiver turns each data event into text and adds it to the shared queue.
	 */
	private static Monitor monitor(String key) {
		Monitor monitor = new Monitor(key);
		IEventDispatcher stream = (IEvent event) -> received.add(((ComDataEvent) event).getObject().toString());
		monitor.setReceiver(stream);
		return monitor;
	}

	/**
	 * Connects to the intercom on port 1954, sends the password, then asks for the context of the
	 * given key, in that order.
	 */
	private static XLRPlug plug(String password, String key) {
		XLRPlug plug = new XLRPlug();
		plug.open("127.0.0.1", 1954);
		plug.handshake(password);
		plug.findContext(key);
		return plug;
	}

	private static byte[] frame(int header, int context, byte[] data) {
		// Five ints of 4 bytes each plus the payload, so 20 + data.length bytes; the second int
		// counts the context int and the payload.
		ByteBuffer buffer = ByteBuffer.allocate(20 + data.length);
		buffer.putInt(header).putInt(4 + data.length).putInt(4).putInt(context).put(data).putInt(PatchBay.FOOTER);
		return buffer.array();
	}

	@Test
	public void dataEventsOfAPluggedStreamReachTheOtherNodesStream() throws Exception {
		monitor("live/s1");
		Monitor origin = new Monitor("origin/s1");
		// The origin-side monitor forwards its events over a plug bound to live/s1, where the
		// first monitor receives them.
		origin.addXLRPlug(plug("digest", "live/s1"));
		origin.notifyEvent(ComDataEvent.build(new StreamData("onCuePoint", "intro", 1.0)));
		assertEquals("onCuePoint[intro, 1.0]", received.poll(5, TimeUnit.SECONDS));
		// a plug with the wrong password passes nothing
		XLRPlug wrong = plug("other", "live/s1");
		wrong.broadcast(ComDataEvent.build(new StreamData("onCuePoint", "wrong")));
		assertNull(received.poll(1, TimeUnit.SECONDS));
		wrong.close();
		origin.streamStopped(null);
	}

	@Test
	public void framesAreDecodedWholeOnlyAfterThePassword() throws Exception {
		monitor("live/s2");
		byte[] pulse = frame(PatchBay.HEADER, PatchBay.PUBLISHDATA, StreamData.write(new StreamData("onText", "a")));
		try (Socket socket = new Socket("127.0.0.1", 1954)) {
			OutputStream out = socket.getOutputStream();
			// context and publish before the password are refused
			out.write(frame(PatchBay.HEADER, PatchBay.FINDCONTEXT, "live/s2".getBytes()));
			out.write(pulse);
			out.flush();
			// Nothing may arrive within 1 s, because neither frame counts before a handshake.
			assertNull(received.poll(1, TimeUnit.SECONDS));
			// the password and the context joined in one write, then a frame in two parts
			byte[] joined = new byte[0];
			for (byte[] f : Arrays.asList(frame(PatchBay.HEADER, PatchBay.HANDSHAKE, "digest".getBytes()), frame(PatchBay.HEADER, PatchBay.FINDCONTEXT, "live/s2".getBytes()))) {
				joined = concat(joined, f);
			}
			out.write(joined);
			// The first 10 bytes end inside the frame's third int; the 300 ms pause lets the
			// intercom read that part alone before the rest arrives.
			out.write(pulse, 0, 10);
			out.flush();
			Thread.sleep(300);
			out.write(pulse, 10, pulse.length - 10);
			out.flush();
			assertEquals("onText[a]", received.poll(5, TimeUnit.SECONDS));
		}
		try (Socket socket = new Socket("127.0.0.1", 1954)) {
			// a bad header is not taken for a frame
			OutputStream out = socket.getOutputStream();
			// A header of 1 makes the handshake unreadable, so the password is never accepted and
			// the context and publish after it pass nothing.
			out.write(frame(1, PatchBay.HANDSHAKE, "digest".getBytes()));
			out.write(frame(PatchBay.HEADER, PatchBay.FINDCONTEXT, "live/s2".getBytes()));
			out.write(pulse);
			out.flush();
			assertNull(received.poll(1, TimeUnit.SECONDS));
		}
	}

	/**
	 * Returns a new array holding a followed by b.
	 */
	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

}
