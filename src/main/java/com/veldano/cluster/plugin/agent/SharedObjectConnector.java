package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.ClusterAgent;
import com.veldano.cluster.plugin.ClusterPlugin;
import com.veldano.server.so.ISharedObjectCapableConnection;
import com.veldano.server.so.SharedObjectWrapper;
import com.veldano.util.JSONConverter;
import com.veldano.util.SendSignature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.IScopeHandler;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.scope.Scope;
import org.red5.server.so.ISharedObjectEvent;
import org.red5.server.so.SharedObjectMessage;
import org.slf4j.Logger;

/**
 * Implementation of shared object client that communicates with a shared object
 * on the remote node. This will handle all access to a shared object (CRUD,
 * subscribe, unsubscribe) within that server context.
 * <p>
 * This is not associated with a real network connection, so all connection
 * related methods should be benign and/or be no-ops. Stats and information
 * methods should return sane defaults
 */
public class SharedObjectConnector extends RTMPConnection implements ISharedObjectCapableConnection {

	private static Logger log = Red5LoggerFactory.getLogger(SharedObjectConnector.class);

	// signatures
	private transient CopyOnWriteArraySet<SendSignature> sendSignatures = new CopyOnWriteArraySet<>();

	// map for keeping track of push and pull requests coming
	// from the agents. in other words, messages received and
	// sent by clients. messages aimed for the pulls and pushs
	// below will go through this. essentially message relay
	private transient ConcurrentMap<Integer, Channel> channels = new ConcurrentHashMap<>(3);

	// shared object pulse states of subscribers
	private transient ConcurrentMap<String, TimestampCounter> pulseStates = new ConcurrentHashMap<>(1);

	// shared object name
	private final String soName;

	// wrapper
	private transient SharedObjectWrapper wrapper;

	// our agent
	private final transient ClusterAgent clusterAgent;

	// local node id
	final String localNodeId;

	// full path
	final String fullPath;

	// shared objects pulse interval
	private static long pulseIntervalMs = 10000L;

	// future for pulse job
	private Future<?> pulseFuture;

	/**
	 * Creates shared object connector
	 * 
	 * @param clusterAgent the parent agent
	 * @param scope        the owning scope
	 * @param name         shared object name
	 */
	public SharedObjectConnector(ClusterAgent clusterAgent, IScope scope, String name) {
		// There is no network session behind this connection. params is set so it is never null.
		super(null);
		this.params = new HashMap<>();
		this.clusterAgent = clusterAgent;
		this.scope = (Scope) scope;
		this.soName = name.trim();
		this.localNodeId = clusterAgent.getLocalId();
		// The path always ends in a slash before the name is appended. For example, "/live" and
		// "chat" give "/live/chat".
		this.path = scope.getContextPath().trim();
		if (!path.endsWith("/")) {
			path = path.concat("/");
		}
		fullPath = path.concat(soName);
		// push channel
		channels.put(3, new SharedObjectChannel(this, this, 3, clusterAgent));
	}

	/**
	 * Connect to the shared object
	 */
	public boolean connect() throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("connect {} {}", getId(), scope);
		}
		boolean success = super.connect(scope, new Object[] {});
		if (success) {
			setStateCode(RTMP.STATE_CONNECTED);
			IScopeHandler scopeHandler = scope.getHandler();
			if (scopeHandler instanceof MultiThreadedApplicationAdapter) {
				MultiThreadedApplicationAdapter app = (MultiThreadedApplicationAdapter) scopeHandler;
				wrapper = SharedObjectWrapper.build(this, app, soName);
				final ISharedObject so = wrapper.connect();
				if (so != null) {
					// XXX threading the pushing back to the clients
					ClusterPlugin.submit(() -> {
						// slight delay to account for any lagging on the client side
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
						}
						// grab the attributes
						Map<String, Object> data = so.getAttributes();
						// An empty object sends no initial data, but the pulse and its schedule
						// below still start.
						if (!data.isEmpty()) {
							// send to clients
							SharedObjectMessage msg = new SharedObjectMessage(soName, so.getVersion(), false);
							// The initial-data event goes ahead of the update that carries the
							// full attribute map.
							msg.addEvent(ISharedObjectEvent.Type.CLIENT_INITIAL_DATA, null, null);
							msg.addEvent(ISharedObjectEvent.Type.CLIENT_UPDATE_DATA, null, data);
							try {
								// write to channel 3
								getChannel(3).write(msg);
							} catch (Exception e) {
								log.warn("Exception sending shared object", e);
							}
						} else {
							log.debug("Skipping initial data since {} is empty", soName);
						}
						// send a single pulse to let remotes know we're alive
						clusterAgent.sendToAllNodes("clusterObjects.onSharedObjectPulse",
								new Object[] { localNodeId, scope.getContextPath().trim(), soName, so.isPersistent(),
										wrapper.getListenerCount(), 0 });
						// begin work for the pulse
						pulseFuture = ClusterPlugin.schedule(() -> {
							log.trace("Pulse for {}", soName);
							if (wrapper != null) {
								// get local listener count
								int listenerCount = wrapper.getListenerCount();
								if (!pulseStates.isEmpty()) {
									final AtomicInteger remoteCount = new AtomicInteger();
									// build metric check
									long threshold = System.currentTimeMillis() - pulseIntervalMs;
									pulseStates.forEach((s, ps) -> {
										// allow a bit of overlap, since we fire/check periodically
										if (ps.getTimestamp() > threshold) {
											int count = ps.getCount();
											if (remoteCount.getAndAdd(count) > 0) {
												return;
											}
										} else {
											pulseStates.remove(s);
										}
									});
									// no local or remote listeners, stop heart
									if (listenerCount < 2 && remoteCount.get() < 1) {
										log.debug("SO {} is dry", soName);
										// After closing here, the pulse below still goes out with
										// the listener count read before closing.
										close();
									}
								} else {
									// if no remotes found and the local count is 1, which is the
									// connector, then that means that we no longer have the
									// original subscriber and its safe to close this connector
									if (listenerCount < 2) {
										log.debug("SO {} is dry (no remotes)", soName);
										close();
									}
								}
								// pulse
								clusterAgent.sendToAllNodes("clusterObjects.onSharedObjectPulse",
										new Object[] { localNodeId, scope.getContextPath().trim(), soName,
												so.isPersistent(), listenerCount, 0 });
							}
							log.trace("Pulse exit {}", soName);
						}, pulseIntervalMs / 1000, pulseIntervalMs / 1000);
					});
				} else {
					log.warn("Shared object connection to {} failed", soName);
				}
			} else {
				log.warn("No handler available on {}", scope);
			}
		} else {
			log.warn("Connect failed");
			close();
		}
		return success;
	}

	/**
	 * Helper methods for populating a persistent shared object with a remote map.
	 * 
	 * @param remote map in JSON form
	 */
	public void populate(String remote) {
		// Both a missing wrapper and a null remote make this a no-op.
		if (wrapper != null) {
			if (remote != null) {
				// assumes that remote is in JSON format
				Map<String, Object> map = JSONConverter.toMap(remote);
				wrapper.setProperty(map);
			}
		}
	}

	/**
	 * Clear/delete command.
	 */
	public void doClear() {
		if (wrapper != null) {
			wrapper.clear();
		}
	}

	/**
	 * Delete attribute command.
	 * 
	 * @param name of attribute to delete
	 */
	public void doDelete(String name) {
		if (wrapper != null) {
			wrapper.setProperty(name, null);
		}
	}

	/**
	 * Create/update command
	 * 
	 * @param map attributes to update/add
	 */
	public void doUpdate(Map<String, Object> map) {
		if (wrapper != null) {
			wrapper.setProperty(map);
		}
	}

	/**
	 * Create/update command
	 * 
	 * @param key   new or existing attribute key
	 * @param value associated value
	 */
	public void doUpdate(String key, Object value) {
		if (wrapper != null) {
			wrapper.setProperty(key, value);
		}
	}

	/**
	 * Set connection to closed.
	 */
	@Override
	public void close() {
		log.info("close");
		// cancel the pulse thread
		if (pulseFuture != null) {
			// The cancel interrupts a running pulse. The wait is capped at 1000 ms, and every
			// exception, including cancellation and timeout, is ignored.
			pulseFuture.cancel(true);
			try {
				// wait a particular amount for cancellation to finish
				pulseFuture.get(1000L, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
			}
			pulseFuture = null;
		}
		// Pulse states and signatures are only cleared when a wrapper was set. A null wrapper also
		// stops later pulses and commands from acting.
		if (wrapper != null) {
			wrapper.close();
			wrapper = null;
			pulseStates.clear();
			sendSignatures.clear();
		}
		// The connector is deregistered from the service before the base close runs.
		ClusteredSharedObjectService.singleton.remove(this);
		super.close();
	}

	/**
	 * Updates the remote pulse state information.
	 * 
	 * @param id          unique id of the pulse message
	 * @param remoteCount number of listeners from the remote
	 * @param unused      zombie parm for now, but might be useful at some point in
	 *                    the future. that is why its here.
	 */
	public void pulse(String id, int remoteCount, int unused) {
		// Pulses that arrive before a wrapper exists or after close are ignored.
		if (wrapper != null) {
			TimestampCounter state = pulseStates.get(id);
			if (state != null) {
				// when this agent was created on a node, remoteCount would have been the amount
				// of listeners on the origin, so to account for the agent itself we subtract 1.
				// also if our current pulse state is non-zero, then we update the state only
				// if the current remoteCount is non-zero. if its zero, it means that the remote
				// subscribers have gone away, so we can remove its state. this has the effect
				// of "retiring" the remote subscribers from our list
				state.setTimestamp(System.currentTimeMillis());
				if (remoteCount > 0) {
					// The remote count includes that node's own connector, so one is subtracted.
					// For example, a remote reporting 3 is stored as 2.
					state.setCount(remoteCount - 1);
				} else {
					// A zero count retires that remote's state instead of storing a count.
					pulseStates.remove(id);
				}
			} else if (remoteCount > 0) {
				// The first pulse from an id is stored as remoteCount - 1; a first count of 0 stores
				// nothing, as a zero retires a state above.
				pulseStates.put(id, new TimestampCounter(System.currentTimeMillis(), remoteCount - 1));
			}
			// get the local count
			int localCount = wrapper.getListenerCount();
			log.info("pulse! local count {}, remote count {}", localCount, remoteCount);
		}
	}

	@Override
	public boolean isChannelUsed(int channelId) {
		log.debug("isChannelUsed: {}", channelId);
		return channels.containsKey(channelId);
	}

	@Override
	public Channel getChannel(int channelId) {
		if (channels.get(channelId) == null) {
			// forwarding channel is everything but the push messages.
			// pushes (channel 3) are handled elsewhere in this class instance.
			channels.putIfAbsent(channelId, new LoggingChannel(this, this, channelId, channelId));
		}
		return channels.get(channelId);
	}

	@Override
	public void closeChannel(int channelId) {
		log.debug("closeChannel: {}", channelId);
		channels.remove(channelId);
	}

	/**
	 * Adds a signature for a node.
	 * 
	 * @param sendSignature
	 * @return true if the signature was added
	 */
	public boolean addSendSignature(SendSignature sendSignature) {
		// cleanup existing signatures
		List<SendSignature> expired = sendSignatures.stream().filter(SendSignature.isExpired())
				.collect(Collectors.toList());
		if (!expired.isEmpty()) {
			sendSignatures.removeAll(expired);
		}
		return sendSignatures.add(sendSignature);
	}

	/**
	 * Add a new shared object reference to the collection.
	 * 
	 * @param ref
	 * @return true if the reference does not already exist and its added
	 */
	public boolean addSharedObjectWrapper(SharedObjectWrapper ref) {
		// Only the first wrapper is kept. Later ones are refused and the existing one stays.
		if (wrapper == null) {
			wrapper = ref;
			return true;
		} else {
			log.warn("SO wrapper already exists for {}", wrapper.getName());
		}
		return false;
	}

	/**
	 * Get an existing shared object reference from the collection.
	 * 
	 * @return reference
	 */
	public SharedObjectWrapper getSharedObjectWrapper() {
		return wrapper;
	}

	/**
	 * Get an existing shared object reference from the collection.
	 * 
	 * @param name
	 * @return reference
	 */
	public SharedObjectWrapper getSharedObjectWrapper(String name) {
		// The name is not consulted, because a connector holds at most one wrapper.
		return wrapper;
	}

	/**
	 * Remove a shared object reference from the collection.
	 * 
	 * @param name
	 * @return removed reference
	 */
	public SharedObjectWrapper removeSharedObjectWrapper(String name) {
		// This returns the single wrapper without clearing the field.
		return wrapper;
	}

	public String getSharedObjectName() {
		return soName;
	}

	@Override
	public String getPathId() {
		return fullPath;
	}

	@Override
	protected void onInactive() {
	}

	@Override
	public void write(Packet out) {
	}

	@Override
	public void writeRaw(IoBuffer out) {
	}

	@Override
	public void writeMessage(String out) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// The hash mixes in fullPath to stay consistent with equals, which compares it.
		int result = super.hashCode();
		result = prime * result + ((fullPath == null) ? 0 : fullPath.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Equality also requires the base connection to be equal, not just the same full path.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SharedObjectConnector other = (SharedObjectConnector) obj;
		if (fullPath == null) {
			if (other.fullPath != null) {
				return false;
			}
		} else if (!fullPath.equals(other.fullPath)) {
			return false;
		}
		return true;
	}

}
