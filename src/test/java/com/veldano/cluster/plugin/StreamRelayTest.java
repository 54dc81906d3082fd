/*
 * Runs an origin in a spawned JVM and an edge in this one and checks relaying end to end. Setup
 * counts the edge's origin acknowledgements, then idles past the pinger's timeout to show the link
 * is kept rather than rebuilt. The first test publishes video and audio on the origin, plays the
 * stream from the edge and follows the cached SDP until the publisher ends. The other tests drive
 * streamStart, streamStop and the per-parent link table directly.
 */
package com.veldano.cluster.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.api.scope.IScope;

import com.veldano.cluster.LinkStateListener;
import com.veldano.cluster.plugin.agent.ClusterRestreamer;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.override.internal.ProvisionResolverService;

/**
 * An origin in its own JVM, an edge in this one, media from ffmpeg: a stream published on the
 * origin plays from the edge, carries the origin's SDP there and goes away with its publisher.
 */
public class StreamRelayTest {

	static Process origin;

	static int originPort;

	static ClusterPlugin edge;

	@BeforeClass
	public static void startNodes() throws Exception {
		AtomicInteger acks = new AtomicInteger();
		// The listener stays in the static list for the rest of the JVM; only originAck is
		// counted.
		LinkStateListener.linkListeners.add(new LinkStateListener() {
			public void originAck(String host) {
				acks.incrementAndGet();
			}

			public void originClose(String host) {
			}

			public void edgeClose(String host) {
			}
		});
		originPort = TestNode.freePort();
		origin = TestNode.spawn("origin", originPort);
		// The edge's cluster.xml is rewritten to point at the spawned origin's port.
		edge = TestNode.start("edge", true, TestNode.freePort(), originPort);
		// the origin's cluster starts 15 s after its start, then the edge links to it
		assertTrue(waitFor(() -> !ClusterNode.getParents().isEmpty() && ClusterNode.getParents().get(0).getProxy().isConnected(), 30));
		// an idle link outlives the pinger's 10 s without a read: still the first one
		Thread.sleep(25000);
		// A second ack would mean the edge dropped and rebuilt its link while idle.
		assertEquals(1, acks.get());
		assertTrue(ClusterNode.getParents().get(0).getProxy().isConnected());
	}

	@AfterClass
	public static void stopOrigin() {
		origin.destroyForcibly();
	}

	private static Process publish(String name, int seconds) throws Exception {
		// Two generated inputs, a test pattern and a sine tone, give the stream H.264 video and
		// AAC audio, with a keyframe every 50 frames, which is 2 s at 25 fps.
		return new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
				"-f", "lavfi", "-i", "sine=frequency=440", "-c:v", "libx264", "-preset", "veryfast", "-tune", "zerolatency",
				"-g", "50", "-pix_fmt", "yuv420p", "-c:a", "aac", "-t", String.valueOf(seconds), "-f", "flv",
				"rtmp://127.0.0.1:" + originPort + "/live/" + name).inheritIO().start();
	}

	/**
	 * Checks the condition every 100 ms for up to seconds × 10 tries and reports whether it ever
	 * held.
	 */
	private static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void streamRelaysToTheEdgeWithItsSdpAndStopsWithItsPublisher() throws Exception {
		Process publisher = publish("s1", 16);
		IScope live = edge.getScope("live");
		// The broadcast scope appears on the edge only once the relay from the origin is running.
		assertTrue(waitFor(() -> live.getBroadcastScope("s1") != null, 15));
		List<String> codecs = TestNode.probe(TestNode.port, "s1");
		assertTrue(codecs.toString(), codecs.contains("h264") && codecs.contains("aac"));
		// the edge asks for the origin's SDP 5 s after the relay starts
		assertTrue(waitFor(() -> edge.getCachedSessionDescription("live/", "s1") != null, 10));
		SessionDescription sd = edge.getCachedSessionDescription("live/", "s1");
		assertNotNull(sd.getVideoTrack().getParameters().get("sprop-parameter-sets"));
		// The origin's AAC track reaches the edge's SDP as mpeg4-generic.
		assertEquals("mpeg4-generic", sd.getAudioTrack().getEncoding());
		// The publisher ends by itself after its 16 s; this wait only covers that time.
		publisher.waitFor(30, TimeUnit.SECONDS);
		assertTrue(waitFor(() -> live.getBroadcastScope("s1") == null, 10));
		assertNull(edge.getCachedSessionDescription("live/", "s1"));
	}

	@Test
	public void aProvisionSentWithTheStreamStartIsKeptUntilTheStreamStops() throws Exception {
		String provision = "{\"guid\":\"live/p1\",\"context\":\"live\",\"name\":\"p1\",\"level\":1}";
		// as the origin's cluster.streamStart reaches the edge's proxy
		edge.streamStart("127.0.0.1", originPort, "live/", "p1", new Object[0], provision);
		assertEquals("live/p1", ProvisionResolverService.INSTANCE.resolveProvision("live/", "p1").getGuid());
		edge.streamStop("127.0.0.1", originPort, "live/", "p1");
		assertNull(ProvisionResolverService.INSTANCE.resolveProvision("live/", "p1"));
	}

	@Test
	public void linksOfAStreamAreKeptPerParent() throws Exception {
		// Links are keyed by host, port, scope and name; the scope is written as /live, live/,
		// live and /live/ below, and all of them name the same one.
		ClusterRestreamer first = ClusterNode.pullStream("127.0.0.2", 1, "/live", "links");
		try {
			ClusterNode.pullStream("127.0.0.2", 1, "live/", "links");
			// Reached only if the duplicate pull to the same host and port did not throw.
			fail("a second link to the same parent");
		} catch (IOException expected) {
		}
		ClusterNode.pullStream("127.0.0.3", 1, "live", "links");
		assertEquals(2, ClusterNode.countLinks("live", "links"));
		// removeLink returns the very restreamer that the first pull created.
		assertSame(first, ClusterNode.removeLink("127.0.0.2", 1, "/live/", "links"));
		assertEquals(1, ClusterNode.countLinks("/live", "links"));
		assertFalse(ClusterNode.hasStream("127.0.0.2", 1, "live/", "links"));
		assertTrue(ClusterNode.hasStream("127.0.0.3", 1, "live/", "links"));
	}

}
