package com.veldano.cluster.plugin.mbr;

import com.veldano.cluster.streams.Provision;
import com.veldano.override.cauldron.VideoProcessSetup;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;

/**
 * Per-variant output state: the queues drained by the run loop, stored SPS/PPS and the proxies
 * that receive this variant's packets.
 */
public class ProcessState {
	public Provision provision;
	public String streamName;
	public int index = 0;

	public VideoProcessSetup setup;
	public LinkedBlockingQueue<VideoData> videoOutput;
	public LinkedBlockingQueue<AudioData> audioOutput;
	public LinkedBlockingQueue<Notify> rpcOutput;

	/**
	 * Long.MIN_VALUE means no source video seen yet.
	 */
	AtomicLong lastVideoTime = new AtomicLong(Long.MIN_VALUE);
	public AtomicLong videoHeadTime;
	public CopyOnWriteArraySet<MIRVForwardingPublisher> proxies;

	public ProcessState() {
		setup = new VideoProcessSetup();
		videoOutput = new LinkedBlockingQueue<VideoData>();
	    audioOutput = new LinkedBlockingQueue<AudioData>();
	    rpcOutput = new LinkedBlockingQueue<Notify>();
		videoHeadTime = new AtomicLong(Long.MIN_VALUE);
		proxies = new CopyOnWriteArraySet<MIRVForwardingPublisher>();
	}

}
