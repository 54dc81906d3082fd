package com.veldano.cluster.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.client.net.rtmp.RTMPClient;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IAttributeStore;
import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.so.IClientSharedObject;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.so.ISharedObjectBase;
import org.red5.server.api.so.ISharedObjectListener;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.so.ISharedObjectEvent;
import org.red5.server.so.SharedObjectMessage;

import com.veldano.cluster.ClusterConfiguration;
import com.veldano.cluster.error.ClusterNodeNotFoundException;

/**
 * An origin behind the licence; RTMP clients act as its edge and as its shared-object users.
 */
public class ClusterMessagingTest {

	static ClusterPlugin origin;

	static RTMPClient edge;

	/** Calls reaching the edge: supernova(service, message, excludes) and managed(service, message). */
	static final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

	/** Calls reaching the handler set on the origin. */
	static final BlockingQueue<String> handled = new LinkedBlockingQueue<>();

	public static class EdgeService {

		public void clusterAck(String remoteId) {
		}

		public void supernova(String service, Object[] message, Object[] excludes) {
			received.add(new Object[] { service, message });
		}

		public void managed(String service, Object[] message) {
			received.add(new Object[] { service, message });
		}
	}

	public static class ChatHandler {

		public void say(String who, String text) {
			handled.add(who + ":" + text);
		}

		// an overload with fewer parameters
		public void say(String who) {
			handled.add(who + ":");
		}

		public void mute(String who, boolean on) {
			handled.add(who + " muted " + on);
		}
	}

	static Object connect(RTMPClient client, String app, Map<String, Object> extra) throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<>();
		Map<String, Object> params = client.makeDefaultConnectionParams("127.0.0.1", TestNode.port, app);
		params.putAll(extra);
		client.connect("127.0.0.1", TestNode.port, params, (IPendingServiceCall call) -> result.complete(call.getResult()));
		return result.get(10, TimeUnit.SECONDS);
	}

	@BeforeClass
	public static void startOrigin() throws Exception {
		origin = TestNode.start("origin", true);
		origin.setHandler("chat", new ChatHandler());
		ClusterConfiguration config = new ClusterConfiguration();
		config.setPassword("changeme");
		edge = new RTMPClient();
		edge.setServiceProvider(new EdgeService());
		connect(edge, "", Map.of("clusterPass", config.getDigestPassword(), "publicIp", "localhost", "publicPort", 1936,
				"localId", "edge-1"));
		for (int i = 0; i < 50 && ClusterNode.getChildren().isEmpty(); i++) {
			Thread.sleep(100);
		}
	}

	/** The next call for the service that reaches the edge; shared-object pulses go by. */
	private static Object[] next(String service) throws InterruptedException {
		Object[] call;
		do {
			call = received.poll(10, TimeUnit.SECONDS);
			assertTrue("nothing reached the edge", call != null);
		} while (!service.equals(call[0]));
		return call;
	}

	@Test
	public void messagesReachTheHandlersOfTheOtherNode() throws Exception {
		// origin to edge
		origin.sendToAllNodes("chat.say", new Object[] { "origin", "hello" });
		Object[] call = next("chat.say");
		assertEquals(Arrays.asList("origin", "hello"), Arrays.asList((Object[]) call[1]));
		origin.sendMessageToNode("chat.say", new Object[] { "origin", "direct" }, "edge-1");
		assertEquals("direct", ((Object[]) next("chat.say")[1])[1]);
		// a node in the excludes gets nothing, the others do
		origin.sendMessageExcludes("chat.say", new Object[] { "x" }, new String[] { "localhost:1936" }, true, true);
		origin.sendMessage("chat.say", new Object[] { "down" }, false, true);
		assertEquals("down", ((Object[]) next("chat.say")[1])[0]);
		// edge to origin, by the handler set on the origin; a Boolean reaches a boolean parameter
		edge.invoke("cluster.supernova", new Object[] { "chat.say", new Object[] { "edge", "hi" }, new String[] { "edge-1" } }, null);
		assertEquals("edge:hi", handled.poll(10, TimeUnit.SECONDS));
		edge.invoke("cluster.supernova", new Object[] { "chat.mute", new Object[] { "edge", true }, new String[0] }, null);
		assertEquals("edge muted true", handled.poll(10, TimeUnit.SECONDS));
		// a null argument matches any object parameter
		edge.invoke("cluster.supernova", new Object[] { "chat.say", new Object[] { null, "quiet" }, new String[0] }, null);
		assertEquals("null:quiet", handled.poll(10, TimeUnit.SECONDS));
		// a parent that is not linked is not found
		assertThrows(ClusterNodeNotFoundException.class, () -> origin.sendMessageToParent("chat.say", null, "nosuch:1935", null));
		// a service without the name.method form is refused
		edge.invoke("cluster.supernova", new Object[] { "chatsay", new Object[] { "edge", "no" }, new String[0] }, null);
		assertEquals(null, handled.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void sharedObjectChangesGoToTheOtherNodeAndBack() throws Exception {
		BlockingQueue<String> seen = new LinkedBlockingQueue<>();
		RTMPClient user = new RTMPClient() {
			@Override
			protected void onSharedObject(RTMPConnection conn, Channel channel, Header source, SharedObjectMessage message) {
				// sends as the connection receives them (red5-client's shared objects report none)
				message.getEvents().stream().filter(e -> e.getType() == ISharedObjectEvent.Type.SERVER_SEND_MESSAGE)
						.forEach(e -> seen.add(e.getKey() + e.getValue()));
				super.onSharedObject(conn, channel, source, message);
			}
		};
		connect(user, "live", Map.of());
		IClientSharedObject chat = user.getSharedObject("chat", false);
		ISharedObjectListener listener = new ISharedObjectListener() {
			public void onSharedObjectConnect(ISharedObjectBase so) {
			}

			public void onSharedObjectDisconnect(ISharedObjectBase so) {
			}

			public void onSharedObjectUpdate(ISharedObjectBase so, String key, Object value) {
				seen.add(key + "=" + value);
			}

			public void onSharedObjectUpdate(ISharedObjectBase so, IAttributeStore values) {
			}

			public void onSharedObjectUpdate(ISharedObjectBase so, Map<String, Object> values) {
				values.forEach((k, v) -> seen.add(k + "=" + v));
			}

			public void onSharedObjectDelete(ISharedObjectBase so, String key) {
			}

			public void onSharedObjectClear(ISharedObjectBase so) {
			}

			public void onSharedObjectSend(ISharedObjectBase so, String method, List<?> params) {
				seen.add(method + params);
			}
		};
		chat.addSharedObjectListener(listener);
		chat.connect(user.getConnection());
		Thread.sleep(1000);
		received.clear();
		// a change on this node goes out to the other (made by the application: red5-client's
		// shared objects send no changes of their own)
		MultiThreadedApplicationAdapter app = (MultiThreadedApplicationAdapter) origin.getScope("live").getHandler();
		ISharedObject so = app.getSharedObject(origin.getScope("live"), "chat");
		so.beginUpdate();
		so.setAttribute("topic", "news-" + UUID.randomUUID());
		so.setAttribute("mood", "calm");
		so.endUpdate();
		// each change goes out once
		Object[] message = (Object[]) next("clusterObjects.onSharedObject")[1];
		assertEquals("/live/chat", message[1]);
		String both = message[2] + " " + ((Object[]) next("clusterObjects.onSharedObject")[1])[2];
		assertEquals(both, 1, both.split("\"attribute\":\"topic\"").length - 1);
		assertEquals(both, 1, both.split("\"attribute\":\"mood\"").length - 1);
		// a node that joins later is populated with the data
		RTMPClient late = new RTMPClient();
		late.setServiceProvider(new EdgeService());
		ClusterConfiguration config = new ClusterConfiguration();
		config.setPassword("changeme");
		connect(late, "", Map.of("clusterPass", config.getDigestPassword(), "publicIp", "localhost", "publicPort", 1937,
				"localId", "edge-2"));
		Object[] populate = (Object[]) next("clusterObjects.populate")[1];
		assertEquals("chat", populate[1]);
		assertTrue(String.valueOf(populate[3]), String.valueOf(populate[3]).contains("\"topic\":\"news-"));
		late.disconnect();
		// a change and a send from the other node reach this node's client over its connection
		for (String event : new String[] { "{\"subtype\":4,\"attribute\":\"color\",\"value\":\"red\"}",
				"{\"subtype\":6,\"method\":\"ring\",\"value\":[\"bell\"]}" }) {
			String json = "{\"data\":{\"events\":[" + event + "]}}";
			edge.invoke("cluster.supernova", new Object[] { "clusterObjects.onSharedObject", new Object[] { "other-node", "/live/chat", json },
					new String[0] }, null);
		}
		String first = seen.poll(10, TimeUnit.SECONDS);
		while (first != null && (first.startsWith("topic") || first.startsWith("mood"))) {
			first = seen.poll(10, TimeUnit.SECONDS);
		}
		assertEquals("color=red", first);
		String next = seen.poll(10, TimeUnit.SECONDS);
		while ("color=red".equals(next)) {
			next = seen.poll(10, TimeUnit.SECONDS);
		}
		assertEquals("ring[bell]", next);
		assertFalse(chat.getAttributeNames().isEmpty());
		user.disconnect();
	}

}
