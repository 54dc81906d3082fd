/*
 * Checks how a licensed origin, started once in this JVM for the whole class, admits RTMP
 * connections to its root application. A client acting as an edge sends a password digest and a
 * local id. The origin must acknowledge it through the client's service provider, list it among
 * the cluster's children and later announce published streams to it with their provision. Clients
 * with a wrong digest or none are closed, a restreamer tag is admitted without becoming a child,
 * and a named application is not checked at all.
 */
package com.veldano.cluster.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.client.net.rtmp.RTMPClient;
import org.red5.server.api.service.IPendingServiceCall;

import com.google.gson.JsonParser;
import com.veldano.cluster.ClusterConfiguration;
import com.veldano.override.internal.ProvisionResolverService;

/**
 * An origin started behind the licence, and RTMP clients acting as edges and players.
 */
public class OriginAdmissionTest {

	static ClusterPlugin origin;

	@BeforeClass
	public static void startOrigin() throws Exception {
		origin = TestNode.start("origin", true);
	}

	/** What an edge's proxy is called with by its origin. */
	public static class EdgeService {

		/**
		 * Completed with the origin's id when it calls clusterAck; only the first call counts,
		 * because a completed future ignores later values.
		 */
		final CompletableFuture<String> ack = new CompletableFuture<>();

		final CompletableFuture<String> provision = new CompletableFuture<>();

		public void clusterAck(String remoteId) {
			ack.complete(remoteId);
		}

		/**
		 * Joins path and stream with no separator, so live/ and a1 read as live/a1, then adds a
		 * space and the provision text; the first test checks for both parts.
		 */
		public void streamStart(String path, String stream, Object[] params, String provisionJson) {
			provision.complete(path + stream + " " + provisionJson);
		}
	}

	/**
	 * Derives the digest with the same configuration class the nodes use, so the test sends what
	 * an edge with that password would send.
	 */
	private static String digestOf(String password) {
		ClusterConfiguration config = new ClusterConfiguration();
		config.setPassword(password);
		return config.getDigestPassword();
	}

	/** Connects; returns the connect result's code, and the client stays open. */
	private static String connect(RTMPClient client, String app, Map<String, Object> extra) throws Exception {
		// Filled by the exception handler with error or by the connect callback, whichever comes
		// first; if neither comes, get fails with a timeout after 10 s.
		CompletableFuture<String> result = new CompletableFuture<>();
		Map<String, Object> params = client.makeDefaultConnectionParams("127.0.0.1", TestNode.port, app);
		// Extra entries are added after the defaults and replace any default with the same key.
		params.putAll(extra);
		client.setExceptionHandler(e -> result.complete("error"));
		client.connect("127.0.0.1", TestNode.port, params, (IPendingServiceCall call) -> {
			Object res = call.getResult();
			// A result map yields its code entry, such as NetConnection.Connect.Success; any other
			// result is turned into text as it is.
			result.complete(res instanceof Map ? String.valueOf(((Map<?, ?>) res).get("code")) : String.valueOf(res));
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	private static boolean isChild(String localId) {
		// A child counts when its child id equals the local id the client sent at connect.
		return ClusterNode.getChildren().stream().anyMatch(c -> localId.equals(c.getChildId()));
	}

	@Test
	public void edgeWithThePasswordIsAckedAndBecomesAChild() throws Exception {
		RTMPClient edge = new RTMPClient();
		EdgeService service = new EdgeService();
		edge.setServiceProvider(service);
		String localId = UUID.randomUUID().toString();
		String code = connect(edge, "", Map.of("clusterPass", digestOf("changeme"), "publicIp", "localhost",
				"publicPort", 1936, "localId", localId));
		assertEquals("NetConnection.Connect.Success", code);
		// The ack carries the origin's own local id, which shows which node accepted the edge.
		assertEquals(origin.getLocalId(), service.ack.get(10, TimeUnit.SECONDS));
		assertTrue(isChild(localId));
		// a stream published on the origin is announced to the edge with its provision
		ProvisionResolverService.insert(JsonParser.parseString("{\"guid\":\"live/a1\",\"context\":\"live\",\"name\":\"a1\",\"level\":1}").getAsJsonObject());
		// ffmpeg publishes 3 s of generated video straight to the origin's port; the test awaits
		// only the edge's streamStart, not playback.
		Process publisher = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
				"-c:v", "libx264", "-t", "3", "-f", "flv", "rtmp://127.0.0.1:" + TestNode.port + "/live/a1").inheritIO().start();
		String announced = service.provision.get(10, TimeUnit.SECONDS);
		assertTrue(announced, announced.startsWith("live/a1 ") && announced.contains("\"guid\":\"live/a1\""));
		publisher.waitFor(10, TimeUnit.SECONDS);
		edge.disconnect();
	}

	@Test
	public void admissionRules() throws Exception {
		// a wrong password without a tag is closed and makes no child
		RTMPClient wrong = new RTMPClient();
		CompletableFuture<Boolean> refused = new CompletableFuture<>();
		wrong.setConnectionClosedHandler(() -> refused.complete(true));
		String localId = UUID.randomUUID().toString();
		// The connect code is not checked here; refusal shows only as the closed-connection
		// handler firing.
		connect(wrong, "", Map.of("clusterPass", digestOf("other"), "localId", localId));
		assertTrue(refused.get(10, TimeUnit.SECONDS));
		assertFalse(isChild(localId));
		// the root without a password or tag is closed
		RTMPClient stranger = new RTMPClient();
		CompletableFuture<Boolean> closed = new CompletableFuture<>();
		stranger.setConnectionClosedHandler(() -> closed.complete(true));
		connect(stranger, "", Map.of());
		assertTrue(closed.get(10, TimeUnit.SECONDS));
		// a restreamer tag passes without a password, but is no child
		RTMPClient restreamer = new RTMPClient();
		assertEquals("NetConnection.Connect.Success",
				connect(restreamer, "", Map.of("cluster-restreamer-name", "s1", "localId", "restreamer")));
		assertFalse(isChild("restreamer"));
		restreamer.disconnect();
		// an application is below the root: no check
		RTMPClient player = new RTMPClient();
		assertEquals("NetConnection.Connect.Success", connect(player, "live", Map.of()));
		player.disconnect();
	}

}
