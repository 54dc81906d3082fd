package com.veldano.override;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.net.rtmp.event.Invoke;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.IProviderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.veldano.io.amf.ComDataEvent;
import com.veldano.io.amf.classes.StreamData;
import com.veldano.override.api.ProStreamTerminationEventListener;
import com.veldano.override.internal.SideStreamFactory;
import com.veldano.override.internal.StreamSubscriberState;
import com.veldano.override.internal.StreamSubscriberStateListener;
import com.veldano.server.stream.restreamer.IConnectorShell;

/**
 * Stand-in for the media server's published stream (the clientBroadcastStream bean): attaches
 * the side streams of every registered factory when publishing starts, tells termination
 * listeners when it closes and state listeners when its subscriber count changes; its data
 * messages go to its event listeners.
 */
public class ProStream extends ClientBroadcastStream implements IProStream {

	private static Logger log = LoggerFactory.getLogger(ProStream.class);

	private static final List<SideStreamFactory> factories = new CopyOnWriteArrayList<>();

	private static final List<StreamSubscriberStateListener> stateListeners = new CopyOnWriteArrayList<>();

	private final List<ISideStream> sideStreams = new CopyOnWriteArrayList<>();

	private final List<ProStreamTerminationEventListener> terminationListeners = new CopyOnWriteArrayList<>();

	private final List<IEventListener> eventListeners = new CopyOnWriteArrayList<>();

	public static void addSideStreamFactory(SideStreamFactory factory) {
		factories.add(factory);
	}

	public static void addStateListener(StreamSubscriberStateListener listener) {
		stateListeners.add(listener);
	}

	public void addTerminationEventListener(ProStreamTerminationEventListener listener) {
		terminationListeners.add(listener);
	}

	/** Listeners told of each data message published on the stream, as a ComDataEvent. */
	public void addEventListener(IEventListener listener) {
		eventListeners.add(listener);
	}

	/**
	 * A ComDataEvent goes out to the players as its data message; a data message published on
	 * the stream also goes to the event listeners.
	 */
	@Override
	public void dispatchEvent(IEvent event) {
		if (event instanceof ComDataEvent) {
			Notify notify = new Notify(IoBuffer.wrap(StreamData.write((StreamData) event.getObject())));
			notify.setTimestamp(getCurrentTimestamp());
			super.dispatchEvent(notify);
			return;
		}
		if (event instanceof Notify && !(event instanceof Invoke) && !eventListeners.isEmpty()) {
			IoBuffer data = ((Notify) event).getData();
			try {
				byte[] bytes = new byte[data.remaining()];
				data.mark();
				data.get(bytes);
				data.reset();
				ComDataEvent dataEvent = ComDataEvent.build(StreamData.read(bytes));
				eventListeners.forEach(listener -> listener.notifyEvent(dataEvent));
			} catch (Exception e) {
				log.warn("Data message of {} not read", getPublishedName(), e);
			}
		}
		super.dispatchEvent(event);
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
