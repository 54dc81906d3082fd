/*
 * Lists a published stream as a cluster side stream and drops it once packets stop. create builds
 * the instance with its cluster id and connect params and submits it to ClusterPlugin. Its run
 * loop wakes every two seconds and ends once isDry reports more than two minutes without a packet.
 * onAttach stores the ProStream, optionally wires an intercom Monitor, lists the stream with the
 * static handler and broadcasts its start. The static handler must be set before onAttach,
 * streamStopped or run reach it.
 */
package com.veldano.cluster.plugin;

import com.veldano.cluster.plugin.intercom.Monitor;
import com.veldano.cluster.streams.Provision;
import com.veldano.override.IProStream;
import com.veldano.override.ISideStream;
import com.veldano.override.ISideStreamSubscriber;
import com.veldano.override.ProStream;
import com.veldano.override.api.ProStreamTerminationEventListener;
import com.veldano.override.internal.SideStreamFactory;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamPacket;
import org.slf4j.Logger;

public class ClusterSideStream implements ISideStream, ProStreamTerminationEventListener, SideStreamFactory, Runnable {

	private static Logger log = Red5LoggerFactory.getLogger(ClusterSideStream.class, "veldano");
	/**
	 * One ISourceCheck is shared by all instances.
	 */
	public static ISourceCheck handler;
	
	/**
	 * The time is written by packetReceived and read by isDry from the run loop; volatile makes
	 * each write visible to that reader.
	 */
	private volatile long lastPacketTime;
	private String clusterId;
	/**
	 * onRemove, streamStopped or dryness clear this flag, and the run loop sees it within about
	 * two seconds.
	 */
	public volatile boolean running = true;
	public ProStream stream;
	private Object[] params;
	@Override
	public void packetReceived(IBroadcastStream bs, IStreamPacket packet) {
		
		// Only the arrival time matters; the packet itself is not read.
		this.lastPacketTime = System.currentTimeMillis();
		
	}
	
	@Override
	public String getId() {
		
		return clusterId;
	}

	@Override
	public void onActivate() {
		
		
	}

	@Override
	public void onAddSubscriber(ISideStreamSubscriber subscriber) {
		
		
	}

	@Override
	public boolean onAttach(ProStream pStream) {
		
		log.info("on attach");
		pStream.addStreamListener(this);
		stream = pStream;
		if (ClusterPlugin.ENABLE_INTERCOM) {
			// the intercom monitor of this stream: data events out to plugs, plug events in
			Monitor monitor = new Monitor(Provision.makeGuid(pStream.getScope().getContextPath(), pStream.getPublishedName()));
			monitor.setReceiver(pStream);
			pStream.addEventListener(monitor);
			pStream.addTerminationEventListener(monitor);
		}
		ClusterSideStream.handler.addListing(this);
		// params come from create and are an empty array when the publishing connection had none.
		ClusterSideStream.handler.broadcastStreamStartEvent(getContextPath(), getStream(),params);
		return true;
	}

	@Override
	public void onDeactivate() {
		
		
	}

	@Override
	public void onRecord(String streamName, boolean started) {
		
		
	}

	@Override
	public void onRemove() {
		log.info("on remove");
		stream.removeStreamListener(this);
		running=false;
	}

	@Override
	public void onRemoveSubscriber(ISideStreamSubscriber subscriber) {
		
		
	}

	@Override
	public void streamStopped(IProStream stream) {
				log.info("stream stopped {}", stream.getBroadcastStreamPublishName());
				running = false;
				// run also calls removeListing when its loop ends, so the handler may see two
				// removals for one stream.
				ClusterSideStream.handler.removeListing(this);
		
	}


	@Override
	public ISideStream create(IScope scope, String streamId, ProStream stream)
			throws Exception {
		
		log.info("create {}", stream.getBroadcastStreamPublishName());
		// For example, a context path of /live becomes live/, giving the id cluster//live/stream1
		// for stream id stream1.
		String appscope = scope.getContextPath();
		if (appscope.startsWith("/")) {
			appscope = appscope.substring(1);
		}
		if (!appscope.endsWith("/")){
			appscope += "/";
		}
		// id has the form cluster//<context path>/<stream id>
		String clusteredStreamId = "cluster//"+appscope+streamId;
		
		
		ClusterSideStream side = new ClusterSideStream();
		side.clusterId = clusteredStreamId;
		// The side is registered for termination events so streamStopped reaches it.
		stream.addTerminationEventListener(side);
		side.params = AppEventMonitor.getParams(stream.getConnection());
		if (side.params == null) {
			side.params = new Object[0];
		}
		// This starts the dryness polling loop in run.
		ClusterPlugin.submit(side);
		
		return side;
	}

	@Override
	public void run() {
		while (running) {
			
			try{
				Thread.sleep(2000L);
			} catch (InterruptedException ex) {
				// An interrupt ends the loop at once, but removeListing below still runs.
				break;
			}
			if (isDry()) {
				running = false;
			}
		}
		ClusterSideStream.handler.removeListing(this);	
	}

	/** True when no packet has arrived for more than two minutes. */
	public boolean isDry(){
		long millis = System.currentTimeMillis();
		// A stream that never receives a packet starts its clock at the first check, about 2 s
		// into run, so it goes dry about 122 s after run starts.
		if (lastPacketTime == 0) {
			lastPacketTime = millis;
		}
		
		// A last packet at time t and a check at t plus 120001 ms report dry; at exactly t plus
		// 120000 ms the stream is not yet dry.
		if (millis - lastPacketTime > 120000L) {
			return true;
		}
		return false;
	}
	
	public String getStream() {
		// This needs onAttach to have set stream.
		return stream.getPublishedName();
	}
	
	public String getContextPath() {
		// This uses the same normalisation as create, so /live yields live/.
		String appscope = stream.getScope().getContextPath();
		if (appscope.startsWith("/")) {
			appscope = appscope.substring(1);
		}
		if (!appscope.endsWith("/")){
			appscope += "/";
		}
		return appscope;
	}
	
}
