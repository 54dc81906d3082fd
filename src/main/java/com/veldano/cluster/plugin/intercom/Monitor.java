/*
 * Bridges one stream's events across nodes. Each Monitor registers itself in the static Sessions
 * map under its session key when it is constructed. XLRSocket looks it up there by the context
 * name a remote sender announced and hands decoded events to remoteEvent, which dispatches them to
 * the receiver. Local events arriving through notifyEvent go out to every attached XLRPlug, and
 * when the stream stops the Monitor unregisters itself and closes its plugs.
 */
package com.veldano.cluster.plugin.intercom;

import com.veldano.override.IProStream;
import com.veldano.override.api.ProStreamTerminationEventListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.mina.util.CopyOnWriteMap;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventDispatcher;
import org.red5.server.api.event.IEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Monitor implements ProStreamTerminationEventListener, IEventListener {

	/**
	 * The copy-on-write map lets network threads look up sessions while sessions are added or
	 * removed. A second Monitor with the same key replaces the first.
	 */
	public static Map<String, Monitor> Sessions = new CopyOnWriteMap<String, Monitor>();

	private static Logger logger = LoggerFactory.getLogger(Monitor.class);

	private IEventDispatcher receiver;

	private Set<XLRPlug> plugs = new CopyOnWriteArraySet<XLRPlug>();

	private String sessionKey;

	public Monitor(String sessionKey) {
		this.sessionKey = sessionKey;
		Sessions.put(sessionKey, this);
	}

	@Override
	public void notifyEvent(IEvent event) {
		if (logger.isDebugEnabled()) {
			logger.debug("local event {}", event.getObject().getClass().getSimpleName());
		}
		// A failure in one plug is logged and the loop carries on, so one broken link doesn't cut
		// off the others.
		for (XLRPlug plug : plugs) {
			try {
				plug.broadcast(event);
			} catch (Exception ex) {
				logger.warn("Exception broadcasting to plug", ex);
			}
		}
	}

	public void remoteEvent(IEvent event) {
		if (logger.isDebugEnabled()) {
			logger.debug("remote event {}", event.getClass().getSimpleName());
		}
		// setReceiver must have been called before remote events arrive.
		receiver.dispatchEvent(event);
	}

	/**
	 * Returns false if the plug is already attached, since the set holds each plug only once.
	 */
	public boolean addXLRPlug(XLRPlug plug) {
		return plugs.add(plug);
	}

	public boolean removeXLRPlug(XLRPlug plug) {
		return plugs.remove(plug);
	}

	public void setReceiver(IEventDispatcher receiver) {
		this.receiver = receiver;
	}

	@Override
	public void streamStopped(IProStream stream) {
		// Once the key is removed, later publish pulses for it find no monitor. Close errors are
		// ignored so that every plug still gets closed.
		Sessions.remove(sessionKey);
		for (XLRPlug plug : plugs) {
			try {
				plug.close();
			} catch (Exception ex) {}
		}
	}
}
