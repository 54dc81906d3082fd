package com.veldano.override;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.IProviderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.veldano.override.api.ProStreamTerminationEventListener;
import com.veldano.override.internal.SideStreamFactory;
import com.veldano.override.internal.StreamSubscriberState;
import com.veldano.override.internal.StreamSubscriberStateListener;
import com.veldano.server.stream.restreamer.IConnectorShell;

/**
 * Stand-in for the media server's published stream (the clientBroadcastStream bean): attaches
 * the side streams of every registered factory when publishing starts, tells termination
 * listeners when it closes and state listeners when its subscriber count changes.
 */
public class ProStream extends ClientBroadcastStream implements IProStream {

	private static Logger log = LoggerFactory.getLogger(ProStream.class);

	private static final List<SideStreamFactory> factories = new CopyOnWriteArrayList<>();

	private static final List<StreamSubscriberStateListener> stateListeners = new CopyOnWriteArrayList<>();

	private final List<ISideStream> sideStreams = new CopyOnWriteArrayList<>();

	private final List<ProStreamTerminationEventListener> terminationListeners = new CopyOnWriteArrayList<>();

	public static void addSideStreamFactory(SideStreamFactory factory) {
		factories.add(factory);
	}

	public static void addStateListener(StreamSubscriberStateListener listener) {
		stateListeners.add(listener);
	}

	public void addTerminationEventListener(ProStreamTerminationEventListener listener) {
		terminationListeners.add(listener);
	}

	@Override
	public String getBroadcastStreamPublishName() {
		return getPublishedName();
	}

	@Override
	public void startPublishing() {
		super.startPublishing();
		for (SideStreamFactory factory : factories) {
			try {
				ISideStream side = factory.create(getScope(), getPublishedName(), this);
				if (side != null && side.onAttach(this)) {
					sideStreams.add(side);
				}
			} catch (Exception e) {
				log.warn("Side stream of {} failed", getPublishedName(), e);
			}
		}
	}

	@Override
	public void close() {
		super.close();
		// a stream published from no network client leaves its scope itself
		if (getConnection() instanceof IConnectorShell) {
			IProviderService providers = (IProviderService) getScope().getContext().getBean(IProviderService.BEAN_NAME);
			providers.unregisterBroadcastStream(getScope(), getPublishedName(), this);
		}
		for (ProStreamTerminationEventListener listener : terminationListeners) {
			listener.streamStopped(this);
		}
		for (ISideStream side : sideStreams) {
			side.onRemove();
		}
		sideStreams.clear();
	}

	@Override
	public void onPipeConnectionEvent(PipeConnectionEvent event) {
		super.onPipeConnectionEvent(event);
		switch (event.getType()) {
			case CONSUMER_CONNECT_PULL:
			case CONSUMER_CONNECT_PUSH:
			case CONSUMER_DISCONNECT:
				StreamSubscriberState state = new StreamSubscriberState(getActiveSubscribers(), false);
				for (StreamSubscriberStateListener listener : stateListeners) {
					listener.update(new WeakReference<ProStream>(this), state);
				}
				break;
			default:
				break;
		}
	}

}
