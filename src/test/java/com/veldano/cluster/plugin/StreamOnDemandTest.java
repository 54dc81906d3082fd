/*
 * Runs an origin in a spawned JVM and an edge in this one, with the edge's cluster.xml edited so
 * that streamOnDemand and kickOnUnpublish are on. Publishers write to the origin's port and
 * players read from the edge's port. The tests watch the edge's relay list to see whether a stream
 * is pulled. Each test first waits for the edge's parent link, then for the relay that a publish
 * announces.
 */
package com.veldano.cluster.plugin;

import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.client.net.rtmp.RTMPClient;


/**
 * An origin in its own JVM and an edge in this one that pulls streams on demand and disconnects
 * its players when a stream stops.
 */
public class StreamOnDemandTest {

	static Process origin;

	static int originPort;

	@BeforeClass
	public static void startNodes() throws Exception {
		originPort = TestNode.freePort();
		origin = TestNode.spawn("origin", originPort);
		// The text pairs switch both settings from false to true in the edge's copy of
		// cluster.xml; the spawned origin keeps its own settings.
		TestNode.start("edge", true, TestNode.freePort(), originPort, "\"streamOnDemand\" value=\"false\"",
				"\"streamOnDemand\" value=\"true\"", "\"kickOnUnpublish\" value=\"false\"", "\"kickOnUnpublish\" value=\"true\"");
	}

	@AfterClass
	public static void stopOrigin() {
		origin.destroyForcibly();
	}

	/**
	 * Puts ffmpeg -loglevel error in front of every call, so only errors reach the test's output.
	 */
	private static Process ffmpeg(String... args) throws Exception {
		String[] command = new String[args.length + 3];
		command[0] = "ffmpeg";
		command[1] = "-loglevel";
		command[2] = "error";
		System.arraycopy(args, 0, command, 3, args.length);
		return new ProcessBuilder(command).inheritIO().start();
	}

	private static Process publish(String name, int seconds) throws Exception {
		return ffmpeg("-re", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-c:v", "libx264", "-g", "25", "-t", String.valueOf(seconds),
				"-f", "flv", "rtmp://127.0.0.1:" + originPort + "/live/" + name);
	}

	/**
	 * Polls every 100 ms, seconds × 10 times, and succeeds as soon as the on-demand state equals
	 * expected; asking for false therefore passes at once when nothing is pulled.
	 */
	private static boolean linked(String name, int seconds, boolean expected) throws InterruptedException {
		// pulled: the stream's relay is active on demand
		for (int i = 0; i < seconds * 10; i++) {
			boolean active = ClusterNode.relays.stream().anyMatch(relay -> relay.isStream("live/", name) && relay.isActiveOnDemand());
			if (active == expected) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void theEdgePullsOnlyWhilePlayed() throws Exception {
		waitForOrigin();
		Process publisher = publish("s1", 70);
		// announced, but nothing pulled without a player
		assertTrue(waitForRelay("s1"));
		Thread.sleep(2000);
		assertTrue(linked("s1", 1, false));
		// a player past the 30 s start-up window: pulled while it plays, closed after it leaves
		Process player = ffmpeg("-i", "rtmp://127.0.0.1:" + TestNode.port + "/live/s1", "-t", "33", "-f", "null", "-");
		assertTrue(linked("s1", 10, true));
		player.waitFor(45, TimeUnit.SECONDS);
		assertTrue(linked("s1", 5, false));
		// the relay is kept: a second player is served again
		assertTrue(TestNode.probe(TestNode.port, "s1").contains("h264"));
		publisher.destroy();
	}

	@Test
	public void playersAreDisconnectedWhenTheStreamStops() throws Exception {
		waitForOrigin();
		Process publisher = publish("s2", 40);
		assertTrue(waitForRelay("s2"));
		RTMPClient player = new RTMPClient();
		CompletableFuture<Boolean> closed = new CompletableFuture<>();
		player.setConnectionClosedHandler(() -> closed.complete(true));
		ClusterMessagingTest.connect(player, "live", Map.of());
		// createStream's result is the new stream id, which play needs before it can ask for s2.
		player.createStream(call -> player.play((Number) call.getResult(), "s2", -1, -1));
		assertTrue(linked("s2", 10, true));
		publisher.destroy();
		// With kickOnUnpublish on, ending the publisher must close this player's connection within
		// 20 s.
		assertTrue(closed.get(20, TimeUnit.SECONDS));
	}

	private static boolean waitForRelay(String name) throws InterruptedException {
		// Up to 100 tries of 100 ms, so about 10 s for the announcement.
		for (int i = 0; i < 100; i++) {
			if (ClusterNode.relays.stream().anyMatch(relay -> relay.isStream("live/", name))) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	private static void waitForOrigin() throws InterruptedException {
		// Waits up to 30 s for a connected first parent and returns either way; the assertions
		// that follow show whether the link came up.
		for (int i = 0; i < 300 && (ClusterNode.getParents().isEmpty() || !ClusterNode.getParents().get(0).getProxy().isConnected()); i++) {
			Thread.sleep(100);
		}
	}

}
