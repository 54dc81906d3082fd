/*
 * Pulls one stream, named by host, port, context and play name, from an upstream server over an
 * RTMPClient and hands each received event to a StreamProxyCoupler. start and reconnect build the
 * client once per attempt. They return a RestreamerConnectTask only when the link turns on demand;
 * in stream-on-demand mode the link waits for the relay's ignite. Status events are reported to a
 * ClusterAgent, which is told when the source is missing or has stopped. The halted, stopped,
 * initiating and onDemand flags coordinate these steps.
 */
package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.ClusterAgent;
import com.veldano.cluster.plugin.ClusterPlugin;
import com.veldano.io.cycle.CrtcEvent;
import com.veldano.override.ProStream;
import com.veldano.plugin.VeldaNoPlugin;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.red5.client.net.rtmp.INetStreamEventHandler;
import org.red5.client.net.rtmp.RTMPClient;
import org.red5.io.utils.ObjectMap;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IConnection;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventDispatcher;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.api.stream.ResourceNotFoundException;
import org.red5.server.messaging.IConsumer;
import org.red5.server.messaging.IMessageComponent;
import org.red5.server.messaging.IPipe;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.messaging.OOBControlMessage;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.Notify;
import org.slf4j.Logger;

public class ClusterRestreamer implements INetStreamEventHandler, IEventDispatcher, IConsumer, IPipeConnectionListener {

	static Logger logger = Red5LoggerFactory.getLogger(ClusterRestreamer.class, "Cluster");

	private StreamProxyCoupler coupler;

	/**
	 * Holds the current client. stop swaps in null, so later reads may see null.
	 */
	AtomicReference<RTMPClient> client = new AtomicReference<>(null);

	IPendingServiceCallback callback;

	Number streamId;

	String playName;

	String host;

	String context;

	int port;

	private String password;

	Object[] connectArgs;

	protected Map<String, Object> defParams;

	private ProStream broadcastStream;

	private IPipe pipe;

	ClusterAgent handler;
	
	/**
	 * Set by stop. While it is true, playStream does nothing and StreamNotFound is not reported,
	 * and the next start logs itself as a reset.
	 */
	AtomicBoolean halted;
	
	Future<?> pinger;
	
	AtomicBoolean stopped;

	/**
	 * True while the link is on demand; set by onDemandTask and cleared by offDemand.
	 */
	AtomicBoolean onDemand;

	/**
	 * Set when a client is built, and cleared by stop so startConnection can build a new one.
	 */
	AtomicBoolean initiating;

	private long playStartTime;

	/**
	 * Set by a provider pipe connect or a NetStream.Play.Start status and cleared by stop;
	 * isLiveFeed reports the same value.
	 */
	boolean connected;

	/**
	 * If the password lookup throws, the password stays null and no password param is sent.
	 */
	public ClusterRestreamer() {
		try {
			password = VeldaNoPlugin.getCluster().getConfiguration().getPassword();
		} catch (Throwable t) {
			// For tests
			logger.warn("Exception on init, OK if unit testing", t);
		}
		halted = new AtomicBoolean(false);
		stopped = new AtomicBoolean(false);
		onDemand = new AtomicBoolean();
		initiating = new AtomicBoolean();
	}

	public void configure(String host, int port, String context, String name) {
		logger.debug("configure - {}:{}/{}/{}", host, port, context, name);
		this.host = host;
		this.port = port;
		this.context = context;
		this.playName = name;
		if (name.equals("infrared5-cluster-kill")) {
			new RestreamerDisconnectTest(this, "cluster.kill");
		}
	}

	public Runnable doPing() {
		return new RestreamerPingTask(this);
	}
	

	/**
	 * Yields a connect task at most once per on-demand cycle: a client must exist and onDemand
	 * must flip from false to true; otherwise returns null.
	 */
	private Runnable onDemandTask() {
		if (client.get() != null && onDemand.compareAndSet(false, true)) {
			return new RestreamerConnectTask(this);
		} else {
			return null;
		}
	}
	

	public Runnable onDemand() {
		return onDemandTask();
	}
	

	/**
	 * Disconnects only when onDemand was true, so repeated calls just log. That state is set only
	 * when a client exists.
	 */
	public void offDemand() {
		if (onDemand.compareAndSet(true, false)) {
			logger.info("closing restreamer link, off demand {} {}", host, callback);
			client.get().disconnect();
		} else {
			logger.trace("already closed ondemand state");
		}
	}
	
	/**
	 * Synchronized so two starts can't pass the guards below together.
	 */
	public synchronized Runnable start() {
		if (halted.get()) {
			CrtcEvent.Log(CrtcEvent.NodeEvent,
					"ClusterRestreamer, Resetting restreamer, stream on-demand {} name: {}",
					ClusterPlugin.STREAM_ON_DEMAND, playName);
			// Outside on-demand mode, a restart after stop waits 2 seconds before going on.
			if (!ClusterPlugin.STREAM_ON_DEMAND) {
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
					logger.warn("Exception on start", e);
				}
			}
		} else {
			CrtcEvent.Log(CrtcEvent.NodeEvent,
					"ClusterRestreamer, Starting restreamer, stream on-demand {} name: {}",
					ClusterPlugin.STREAM_ON_DEMAND, playName);
		}
		// When a client already exists, returns null if it is connected, or still initiating and
		// not stopped. Outside on-demand mode it drops an on-demand link with offDemand instead of
		// rebuilding it.
		if (client.get() != null) {
			logger.warn("doubled SoD request. live:{} ready:{}  expired:{}", connected, initiating.get(), stopped.get());
			// abort if connecting or already connected
			if (connected) {
				return null;
			} else if (initiating.get() && !stopped.get()) {
				return null;
			} else if (!ClusterPlugin.STREAM_ON_DEMAND && onDemand.get()) {
				logger.warn("Reset connection");
				offDemand();
				return null;
			}
		}
		return startConnection();
	}


	private Runnable startConnection() {
		// The CAS lets only one caller build the client; the others go straight to the on-demand
		// decision.
		if (initiating.compareAndSet(false, true)) {
			logger.debug("Initiating/Reset restreamer");
			// The factory computes the new client from the old one. A null result means the start
			// failed, and only a log entry records it.
			RTMPClient client = this.client.updateAndGet(new RestreamerClientFactory(this));
			if (client != null) {
				client.setServiceProvider(this);
				// set the event listener
				client.setStreamEventDispatcher(this);
				// set the handler
				client.setStreamEventHandler(this);
				// Adds the play name, the context and, if it was read, the password under the key
				// restreamer.
				defParams = client.makeDefaultConnectionParams(host, port, context);
				defParams.put("cluster-restreamer-name", playName);
				defParams.put("cluster-restreamer-context", context);
				if (password != null) {
					defParams.put("restreamer", password);
				}
			} else {
				CrtcEvent.Log(CrtcEvent.NodeEvent,
						"ClusterRestreamer, Start/restart failed, name: {}",
						playName);
			}
		}
		// Activate on demand, if configured.
		if (ClusterPlugin.STREAM_ON_DEMAND) {
			// No task is returned here; the connect waits until ignite calls onDemand.
			CrtcEvent.Log(CrtcEvent.NodeEvent,
					"ClusterRestreamer, Stream on demand. Re-streamer connection will wait.");
			return null;
		} else {
			CrtcEvent.Log(CrtcEvent.NodeEvent,
					"ClusterRestreamer, Re-streamer connection activate.");
			return onDemandTask();
		}
	}

	public Runnable reconnect() {
		return start();
	}

	/**
	 * Names ending in .flv, .f4v or .mp4 are played with start -2000. Others use -1000 and also
	 * mark the connection as a subscriber with bandwidth 50.
	 */
	final void playStream(RTMPClient client, String streamName) {
		if (halted.get()) {
			return;
		}
		if (streamName.endsWith(".flv") || streamName.endsWith(".f4v") || streamName.endsWith(".mp4")) {
			client.play(streamId, streamName, -2000, -1000);
		} else {
			client.play(streamId, streamName, -1000, -1000);
			// set duty
			client.getConnection().setDuty(IConnection.Duty.SUBSCRIBER);
			// set bw
			client.getConnection().setBandwidth(50);
		}

	}

	public void onPipeConnectionEvent(PipeConnectionEvent event) {
		logger.debug("onPipeConnectionEvent {}", event.getType());
		// Only provider connects matter. On one, the link counts as connected and subscribes
		// itself to the pipe as a consumer.
		switch (event.getType()) {
			case PROVIDER_CONNECT_PUSH :
			case PROVIDER_CONNECT_PULL :
				connected = true;
				pipe = (IPipe) event.getSource();
				pipe.subscribe(this, null);
				break;
			default :
				break;
		}
	}

	/**
	 * Forwards each incoming stream event to the coupler; events that arrive before setCoupler are
	 * dropped.
	 */
	@Override
	public void dispatchEvent(IEvent event) {
		if (coupler != null) {
			coupler.dispatchEvent(event);
		}
	}

	public void onStreamEvent(Notify notify) {
		// Expects the first call argument to be a map holding a code entry.
		ObjectMap<?, ?> map = (ObjectMap<?, ?>) notify.getCall().getArguments()[0];
		String code = (String) map.get("code");
		logger.debug("onStreamEvent {}", code);
		if ("NetStream.Play.StreamNotFound".equals(code)) {
			logger.debug("Source was not found publishing or play is complete");
			// Not reported once the link is halted.
			if (!halted.get()) {
				handler.streamProxyStreamNotFound(host, port, context, playName);
			}
		} else if ("NetStream.Play.UnpublishNotify".equals(code) || "NetStream.Unpublish.Success".equals(code) ||
				"NetStream.Play.Complete".equals(code)) {
			// Unpublish and play-complete codes are reported even when the link is halted.
			logger.debug("Source has stopped publishing or play is complete");
			handler.streamProxyStop(host, port, context, playName);
		} else if ("NetStream.Play.Start".equals(code)) {
			playStartTime = System.currentTimeMillis();
			connected = true;
		}
	}

	public void onStatus(Object[] status) {
		logger.info("onStatus {}", status);
	}

	public void onMetaData(Object metaData) {
		logger.info("onMetaData {}", metaData);
	}

	public void setBroadcastStream(ProStream broadcastStream) {
		this.broadcastStream = broadcastStream;
	}

	public ProStream getStream() {
		return broadcastStream;
	}

	public void onOOBControlMessage(IMessageComponent source, IPipe pipe, OOBControlMessage oobCtrlMsg) {
		logger.debug("onOOBControlMessage {}", oobCtrlMsg);
	}

	public void setHandler(ClusterAgent handler) {
		this.handler = handler;
	}

	/**
	 * Marks the link disconnected and leaves on demand, which disconnects the client. Then, on the
	 * first stop only, it cancels the pinger and detaches and disconnects the client.
	 */
	public void stop() {
		logger.debug("stop");
		connected = false;
		offDemand();
		if (halted.compareAndSet(false, true)) {
			try {
				if (pinger != null) {
					logger.debug("Cancel pinger");
					pinger.cancel(true);
					pinger = null;
				}
			} catch (Exception e) {
				logger.warn("Exception cancelling pinger", e);
			}
			try {
				// Clears initiating so a later startConnection passes its CAS and builds a new
				// client.
				stopped.set(true);
				initiating.set(false);
				RTMPClient c = client.getAndSet(null);
				if (c != null) {
					logger.debug("Disconnect client");
					c.setStreamEventDispatcher(null);
					c.setStreamEventHandler(null);
					c.disconnect();
				}

			} catch (Exception e) {
				logger.warn("Exception disconnecting rtmpClient", e);
			}
		} else {
			logger.debug("Already at halt");
		}
		// Runs on every stop call, not just the first, when kicking subscribers on unpublish is
		// enabled.
		try {
			if (ClusterPlugin.KICK_ON_UNPUBLISH) {
				handler.removeSubscribers(playName, context);
			}
		} catch (ResourceNotFoundException e) {
			logger.warn("Exception on removeSubscribers", e);
		}
	}

	public void setPinger(Future<?> pinger) {
		this.pinger = pinger;
	}

	/**
	 * When not on demand, feeds the SDP to the coupler and forces its configs out. When on demand,
	 * it checks the connection instead.
	 */
	public void setSDP(String sd) {
		if (coupler != null) {
			if (!onDemand.get()) {
				logger.debug("dispatch packets for keep alive: {}:{} ,{}", host, context, playName);
				coupler.setSDP(sd);
				coupler.forceDispatchConfigs();
			} else {
				logger.debug("skip inserting keep-alive stream bits: {}:{} {}", host, context, playName);
				checkConnectivity();
			}
		} else {
			logger.warn("No coupler");
		}
	}

	private void checkConnectivity() {
		logger.debug("Checking Connectivity");
		RTMPClient client = this.client.get();
		if (client != null) {
			RTMPConnection conn = client.getConnection();
			// A missing, disconnected or closed connection triggers a connect with the params
			// built in startConnection.
			if (conn == null || conn.isDisconnected() || conn.isClosed()) {
				logger.info("Connecting restreamer to Origin {} {}", host, callback);
				client.connect(host, port, defParams, callback, connectArgs);
			}
		}
	}

	public void discontinuity() {
		if (coupler != null) {
			coupler.discontinuity();
		}
	}

	/**
	 * Two restreamers are equal when context, port, host and play name all match.
	 */
	@Override
	public boolean equals(Object other) {
		boolean found = false;
		ClusterRestreamer target = (ClusterRestreamer) other;
		if (target != null && target.context.equals(context) && target.port == port && target.host.equals(host)
				&& target.playName.equals(playName)) {
			found = true;
		}
		return found;
	}

	/**
	 * @param coupler the coupler to set
	 */
	public void setCoupler(StreamProxyCoupler coupler) {
		this.coupler = coupler;
	}

	/**
	 * @return the playStartTime
	 */
	public long getPlayStartTime() {
		return playStartTime;
	}

	/**
	 * @return the playName
	 */
	public String getPlayName() {
		return playName;
	}

	/**
	 * @param playName the playName to set
	 */
	public void setPlayName(String playName) {
		this.playName = playName;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the context
	 */
	public String getContext() {
		return context;
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(String context) {
		this.context = context;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the connected
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * @return the halted
	 */
	public boolean isHalted() {
		return halted.get();
	}

	/**
	 * Reports the same flag as isConnected.
	 */
	public boolean isLiveFeed() {
		return connected;
	}
}
