package com.veldano.cluster.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.client.net.rtmp.RTMPClient;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.veldano.cluster.ClusterConfiguration;
import com.veldano.cluster.plugin.api.ClusteringApiServlet;
import com.veldano.override.internal.ProvisionResolverService;

/**
 * The servlets of an origin behind the licence, with an RTMP client as its edge.
 */
public class HttpServicesTest {

	static ClusterPlugin origin;

	static final HttpClient http = HttpClient.newHttpClient();

	@BeforeClass
	public static void startOrigin() throws Exception {
		origin = TestNode.start("origin", true);
		ClusterConfiguration config = new ClusterConfiguration();
		config.setPassword("changeme");
		RTMPClient edge = new RTMPClient();
		edge.setServiceProvider(new ClusterMessagingTest.EdgeService());
		ClusterMessagingTest.connect(edge, "", Map.of("clusterPass", config.getDigestPassword(), "publicIp", "localhost",
				"publicPort", 1936, "localId", "edge-1"));
		for (int i = 0; i < 50 && ClusterNode.getChildren().isEmpty(); i++) {
			Thread.sleep(100);
		}
	}

	static HttpResponse<String> send(String path, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestNode.httpPort + path));
		if (body != null) {
			request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A signed API call, signed as ClusteringApiServlet checks it. */
	static HttpResponse<String> api(String action, String body) throws Exception {
		long ts = System.currentTimeMillis();
		String signature = new com.veldano.cluster.plugin.api.ClusterApiProvider().getSignature(action, "", ts);
		return send("/cluster/api?action=" + action + "&timestamp=" + ts + "&signature=" + signature, body);
	}

	@Test
	public void apiAnswersSignedActionsAndRefusesOthers() throws Exception {
		HttpResponse<String> children = api("getchildren", null);
		assertEquals(200, children.statusCode());
		assertTrue(children.body(), children.body().contains("\"host\":\"127.0.0.1\""));
		assertTrue(api("getinfo", null).body().contains("\"status\":200"));
		assertEquals(401, send("/cluster/api?action=getchildren&timestamp=1&signature=bad", null).statusCode());
		assertEquals(400, send("/cluster/api?action=getchildren", null).statusCode());
		assertEquals(400, api("nosuch", null).statusCode());
		// a signature is good for five minutes around its timestamp
		long old = System.currentTimeMillis() - 3600000;
		String stale = new com.veldano.cluster.plugin.api.ClusterApiProvider().getSignature("getchildren", "", old);
		assertEquals(401, send("/cluster/api?action=getchildren&timestamp=" + old + "&signature=" + stale, null).statusCode());
		// a parent at this node's own public address is refused
		assertTrue(api("addparent", "{\"host\":\"127.0.0.1\",\"port\":1935}").body().contains("Unable to make connection"));
		assertTrue(ClusterNode.getParents().isEmpty());
	}

	@Test
	public void provisionsAreCreatedUpdatedAndDeleted() throws Exception {
		String create = "{\"provisioning\":{\"guid\":\"live/stream1\",\"streams\":[{\"context\":\"live\",\"name\":\"stream1\",\"level\":1},"
				+ "{\"context\":\"live\",\"name\":\"stream1_2\",\"level\":2}]}}";
		assertTrue(api("provision.create", create).body().contains("\"status\":200"));
		ProvisionResolverService store = ProvisionResolverService.INSTANCE;
		assertEquals(2, store.resolveProvision("/live", "stream1_2").getQualityLevel());
		assertEquals(2, store.resolveProvisions("live/stream1").size());
		String update = "{\"provisioning\":{\"guid\":\"live/stream1\",\"streams\":[{\"context\":\"live\",\"name\":\"stream1\",\"level\":1}]}}";
		api("provision.update", update);
		assertNull(store.resolveProvision("live", "stream1_2"));
		String delete = "{\"provisioning\":{\"guid\":\"live/stream1\"}}";
		assertTrue(api("provision.delete", delete).body().contains("\"status\":200"));
		assertNull(store.resolveProvision("live", "stream1"));
		assertTrue(api("provision.delete", delete).body().contains("\"status\":404"));
		// with debug logging as well, a provision call without a valid signature changes nothing
		Logger servletLog = (Logger) LoggerFactory.getLogger(ClusteringApiServlet.class);
		servletLog.setLevel(Level.DEBUG);
		assertEquals(401, send("/cluster/api?action=provision.create&signature=bad", create).statusCode());
		servletLog.setLevel(null);
		assertNull(store.resolveProvision("live", "stream1"));
	}

	@Test
	public void chooserHandsOutTheEdgeAndThisNodeInTurn() throws Exception {
		String first = send("/cluster", null).body();
		String second = send("/cluster", null).body();
		assertTrue(first + " " + second, first.equals("localhost:1936") ? second.equals("127.0.0.1:1935") : second.equals("localhost:1936"));
		assertTrue(send("/cluster?jsonp=cb", null).body().startsWith("cb({host:"));
		assertEquals(400, send("/cluster?jsonp=cb()", null).statusCode());
	}

	@Test
	public void cloudWatchAnswersTheNodesRole() throws Exception {
		String role = send("/cluster/cloudwatch", "{\"action\":\"role\",\"host\":\"127.0.0.1\"}").body();
		assertTrue(role, role.contains("\"type\":\"origin\"") && role.contains("\"streamOnDemand\":false"));
		assertTrue(send("/cluster/cloudwatch", "{\"action\":\"state\"}").body().contains("\"status\":200"));
	}

}
