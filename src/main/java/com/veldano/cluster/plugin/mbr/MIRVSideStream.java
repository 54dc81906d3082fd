/*
 * Turns one incoming broadcast into several processed variant streams and relays packets to ingest
 * forwarders. packetReceived converts AVC video into Annex B frames queued on videoInput, copies
 * audio and Notify packets into every variant's ProcessState queues, and copies each packet to the
 * source-level forwarders. The run loop, started by onAttach, waits until setVariants marks the
 * setup ready. It then hands queued frames to the processor opened through loader and merges each
 * state's video, audio and rpc queues by timestamp into the variant ProStream and its proxies.
 * receiveVideo takes processed output and rebuilds FLV AVC tags per variant; setProvision must run
 * before setVariants and before any engine thread starts.
 */
package com.veldano.cluster.plugin.mbr;

import com.veldano.cluster.streams.Ingest;
import com.veldano.cluster.streams.Provision;
import com.veldano.override.IProStream;
import com.veldano.override.ISideStream;
import com.veldano.override.ISideStreamSubscriber;
import com.veldano.override.ProStream;
import com.veldano.override.api.ProStreamTerminationEventListener;
import com.veldano.override.cauldron.PreprocessorLoader;
import com.veldano.override.cauldron.VideoProcessData;
import com.veldano.server.stream.VeldaNoIO;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.stream.message.RTMPMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MIRVSideStream implements ISideStream, ProStreamTerminationEventListener, Runnable, ThreadFactory {

	static Logger logger = LoggerFactory.getLogger(MIRVSideStream.class);

	public static long RECONNECT_TIMER = 10000l;

	/**
	 * Cached pool whose threads come from newThread below, so each one is named after guid; it
	 * runs this object's loop and the forwarder recovery tasks.
	 */
	private ExecutorService engine = Executors.newCachedThreadPool(this);

	/**
	 * One two-thread executor per variant stream name, created in startVariant; submitTask can
	 * only reach names present here, and run shuts all of them down on exit.
	 */
	private Map<String, ExecutorService> variantExecutors = new HashMap<String, ExecutorService>();

	/**
	 * Variant ProStreams keyed by stream name; run looks up the dispatch target here for each
	 * queued event and closes every entry on exit.
	 */
	Map<String, ProStream> streams = new HashMap<String, ProStream>();

	private String guid = null;

	ProStream stream;

	private List<Provision> variants = new CopyOnWriteArrayList<Provision>();

	private Provision provision;

	private List<MIRVForwardingPublisher> forwarders = new CopyOnWriteArrayList<MIRVForwardingPublisher>();

	private PreprocessorLoader loader;

	/**
	 * Handle returned by loader.open; zero means no processor, which makes processVideo drop
	 * frames, and run sets it back to zero after closing.
	 */
	private long processorPointer;

	/**
	 * Bytes per NAL length prefix, taken from the last configuration record; only the value 4
	 * makes convertAvcPacket rewrite prefixes into start codes.
	 */
	private int nalLengthSize;

	/**
	 * Annex B frames, the SPS/PPS header frame included, waiting for the run loop to hand them to
	 * the processor.
	 */
	public LinkedBlockingQueue<VideoProcessData> videoInput = new LinkedBlockingQueue<VideoProcessData>();

	/**
	 * Timecode of the last frame handed to processVideo; Long.MIN_VALUE until the first one.
	 */
	public AtomicLong videoProcessTime = new AtomicLong(Long.MIN_VALUE);

	/**
	 * Set by onAttach and cleared by streamStopped; the run loop exits once it is false.
	 */
	volatile boolean running;

	/**
	 * Set only at the very end of a successful setVariants, and it gates the run loop.
	 */
	private volatile boolean ready;

	VideoProcessData scratch = new VideoProcessData();
	
	/**
	 * One entry per non-source variant, in variants-list order; the array position is not the
	 * quality level, which is kept in ProcessState.index.
	 */
	ProcessState[] states;
	
	/**
	 * A failure to create the loader is only logged.
	 */
	public MIRVSideStream(IScope scope, String streamName, ProStream stream) {
		this.stream = stream;
		try {
			loader = new PreprocessorLoader("com.veldano.media.transform.codec.MIRVProcessor");
		} catch (Exception e) {
			logger.warn("Loader exception", e);
		}
	}

	public void apply(int streamOffset, String property, String value) {
		loader.apply(streamOffset, property, value, processorPointer);
	}

	/**
	 * The timecode is recorded first, so videoProcessTime advances even when no processor is open;
	 * the write happens while holding the loader's monitor, and a zero pointer drops the frame.
	 */
	private void processVideo(long timecode, byte[] videoData) {
		videoProcessTime.set(timecode);
		synchronized (loader) {
			if (processorPointer == 0) {
				return;
			}
			loader.write(this, timecode, videoData, processorPointer);
		}
	}

	/**
	 * Takes processed output for the variant whose quality level equals index; a null buffer only
	 * advances that variant's videoHeadTime to seq.
	 */
	public void receiveVideo(int index, int seq, ByteBuffer videoData) {
		if (videoData != null) {
			byte[] frame = new byte[videoData.remaining()];
			videoData.get(frame);
			VideoProcessData data = new VideoProcessData();
			data.processed = splitNalUnits(frame);
			// Keeps seq as an unsigned 32-bit value: seq -1 gives 4294967295, and the (int) cast
			// in convertToVideoData restores the same bits.
			data.time = seq & 0x00000000ffffffffL;
			// Matching is by quality level, while convertToVideoData receives the array position
			// i; output for an index with no state is dropped.
			for (int i = 0; i < states.length; i++) {
				if (states[i].index == index) {
					convertToVideoData(i, data);
					break;
				}
			}
		} else {
			for (int i = 0; i < states.length; i++) {
				if (states[i].index == index) {
					states[i].videoHeadTime.set(seq);
					break;
				}
			}
		}
	}

	/**
	 * Runs under this object's monitor, so two calls never interleave their queue writes.
	 */
	public synchronized void packetReceived(IBroadcastStream stream, IStreamPacket packet) {
		try {
			if (packet instanceof VideoData) {
				for (int i = 0; i < states.length; i++) {
					// Every variant gets the source video timestamp as lastVideoTime, whether or
					// not its own output has caught up.
					states[i].lastVideoTime.set(((VideoData) packet).getTimestamp());
				}
				convertAvcPacket((VideoData) packet);
			} else {
				for (int i = 0; i < states.length; i++) {
					// A separate copy is made for each state; packet types other than AudioData
					// and Notify are not queued.
					IStreamPacket copy = (IStreamPacket) VeldaNoIO.copy(packet);
					if (copy != null) {
						if (copy instanceof AudioData) {
							states[i].audioOutput.offer((AudioData) copy);
						} else if (copy instanceof Notify) {
							states[i].rpcOutput.offer((Notify) copy);
						}
					} else {
						logger.warn("copy failed");
					}
				}
			}
		} catch (Exception e) {
			logger.warn("Exception", e);
		}
		// Forwarders receive every source packet, video included; a failure in one forwarder is
		// logged and the others still run.
		for (MIRVForwardingPublisher publisher : forwarders) {
			try {
				IRTMPEvent event = (IRTMPEvent) VeldaNoIO.copy(packet);
				publisher.publishStreamData(RTMPMessage.build(event));
			} catch (Exception e) {
				logger.error("", e);
			}
		}
	}

	/**
	 * Reads an FLV AVC video tag body: a frame/codec byte, the AVC packet type and a three-byte
	 * composition time, then the payload. Type 0 is the decoder configuration record and type 1
	 * carries length-prefixed NAL units; other types are ignored.
	 */
	private void convertAvcPacket(VideoData data) {
		IoBuffer in = data.getData();
		in.get(); // frame type
		int packetType = in.get();
		in.skip(3);
		byte[] frame = new byte[in.remaining()];
		in.get(frame);
		// Rewound here, before any early return, so the packet's buffer is back at its start for
		// the forwarders in packetReceived.
		in.rewind();
		if (packetType == 0) {
			logger.trace("sps/pps input ");
			// Eight bytes covers the fixed fields up to and including the SPS length.
			if (frame.length < 8) {
				logger.warn("AVC configuration record too short: {}", frame.length);
				return;
			}
			int ofs = 0;
			int version = frame[ofs++] & 0xff;
			int profile = frame[ofs++] & 0xff;
			int compatibility = frame[ofs++] & 0xff;
			int level = frame[ofs++] & 0xff;
			// The low two bits hold the prefix length minus one, so a byte of 0xFF gives
			// nalLengthSize 4.
			nalLengthSize = Byte.toUnsignedInt(frame[ofs++]) & 0x3;
			nalLengthSize++;
			int numSPS = frame[ofs++] & 0xff;
			int spsLen = ((frame[ofs++] & 0xff) << 8) | (frame[ofs++] & 0xff);
			int spsOfs = ofs;
			// Leaves room for the PPS count and the two-byte PPS length after the SPS; with 40
			// bytes and spsOfs 8, the largest accepted spsLen is 29.
			if (spsLen > frame.length - spsOfs - 3) {
				logger.warn("Invalid SPS length: {}", spsLen);
				return;
			}
			ofs += spsLen;
			// Only the first SPS and the first PPS are taken; the counts are read just to step
			// past them.
			int nPPS = frame[ofs++] & 0xff;
			int ppsLen = ((frame[ofs++] & 0xff) << 8) | (frame[ofs++] & 0xff);
			int ppsOfs = ofs;
			if (ppsLen > frame.length - ppsOfs) {
				logger.warn("Invalid PPS length: {}", ppsLen);
				return;
			}
			// Builds a byte-stream header frame of start code, SPS, start code and PPS, which is
			// why the array is 8 bytes longer than both units together.
			byte[] saved = new byte[8 + spsLen + ppsLen];
			saved[0] = saved[1] = saved[2] = 0;
			saved[3] = 1;
			System.arraycopy(frame, spsOfs, saved, 4, spsLen);
			saved[4 + spsLen] = saved[5 + spsLen] = saved[6 + spsLen] = 0;
			saved[7 + spsLen] = 1;
			System.arraycopy(frame, ppsOfs, saved, 8 + spsLen, ppsLen);// this to really convert to byte stream
			VideoProcessData headers = new VideoProcessData();
			headers.data = saved;
			headers.time = data.getTimestamp();
			videoInput.add(headers);
		} else if (packetType == 1) {
			int scan = 0;
			while (scan < frame.length) {
				int len = frame.length;
				// With 4-byte prefixes, each length is overwritten in place by a 00 00 00 01 start
				// code: prefix 00 00 01 2C marks a 300-byte unit, and scan moves 4 + 300 bytes.
				// Any other prefix size leaves len at frame.length, so the frame is queued
				// unchanged.
				if (nalLengthSize == 4) {
					if (scan > frame.length - 4) {
						logger.warn("Truncated NAL length prefix at {}", scan);
						return;
					}
					len = readIntBE(frame, scan);
					if (len < 0 || len > frame.length - scan - 4) {
						logger.warn("Invalid NAL length: {}", len);
						return;
					}
					frame[scan++] = 0;
					frame[scan++] = 0;
					frame[scan++] = 0;
					frame[scan++] = 1;
				}
				scan += len;
			}
			VideoProcessData buffer = new VideoProcessData();
			buffer.data = frame;
			buffer.time = data.getTimestamp();
			videoInput.add(buffer);
		}
		data.getData().rewind();
	}

	/**
	 * Starts run on the engine; run idles until setVariants sets ready, so only setProvision has
	 * to come before this call.
	 */
	@Override
	public boolean onAttach(ProStream stream) {
		logger.info("attaching ");
		running = true;
		engine.submit(this);
		return true;
	}

	@Override
	public void onRemove() {
	}

	@Override
	public void onActivate() {
	}

	@Override
	public void onRecord(String name, boolean append) {
		
	}

	@Override
	public void onDeactivate() {
		
	}

	@Override
	public void onAddSubscriber(ISideStreamSubscriber subscriber) {
		
	}

	@Override
	public void onRemoveSubscriber(ISideStreamSubscriber subscriber) {
		
	}

	@Override
	public String getId() {
		// Null until setProvision runs.
		return guid;
	}

	/**
	 * Clearing running ends the run loop, which then does all teardown on its own thread.
	 */
	@Override
	public void streamStopped(IProStream stream) {
		running = false;
		this.stream.removeStreamListener(this);
	}

	public List<Provision> getVariants() {
		return variants;
	}

	/**
	 * Starts a connect task for each variant whose stream name differs from the provision's, opens
	 * the processor sized for those variants, builds one ProcessState each and opens the
	 * forwarding publishers. Any exception is logged and leaves ready false, so run keeps waiting.
	 */
	public void setVariants(List<Provision> variants) {
		try {
			logger.info("setting variants {}", variants.toString());

			this.variants = variants;

			int count = 0;

			// The source stream itself is skipped by name, so count is the number of variants to
			// produce; a list holding only the source gives count 0.
			for (Provision p : variants) {
				if (p.getStreamName().equals(provision.getStreamName())) {
					continue;
				}
				count++;
				startVariant(p);
			}

			states = new ProcessState[count];

			processorPointer = loader.open(count);

			int i = 0;
			// When no processor opens, the states array stays allocated but empty; run skips those
			// null entries during teardown.
			if (processorPointer == 0) {
				logger.error("no pointer to processor");
				return;
			}

			for (Provision p : variants) {
				if (p.getStreamName().equals(provision.getStreamName())) {
					continue;
				}
				states[i] = new ProcessState();
				// The quality level serves both as the processor offset for loader.apply and as
				// the index receiveVideo matches.
				states[i].index = p.getQualityLevel();
				states[i].streamName = p.getStreamName();
				states[i].provision = p;
				// Requires videoWidth and videoHeight in the parameters; without them the
				// exception ends setVariants here with ready still false.
				fillDefaultBitrate(states[i].provision);
				i++;
				if (p.getParameters() != null) {
					for (Map.Entry<String, Object> prop : p.getParameters().entrySet()) {
						loader.apply(p.getQualityLevel(), prop.getKey(), String.valueOf(prop.getValue()),
								processorPointer);
					}
				}
			}

			// The processor starts only after every variant's parameters have been applied.
			loader.start(processorPointer);
			
			// init a proxy...
			List<Ingest> destinations = new ArrayList<Ingest>();
			// Source-level forwarders go to all primary and secondary ingests of the source
			// provision and are fed directly from packetReceived.
			if (provision.getPrimaries() != null) {
				destinations.addAll(provision.getPrimaries());
			}
			if (provision.getSecondaries() != null) {
				destinations.addAll(provision.getSecondaries());
			}
			
			for (Ingest destination : destinations) {
				MIRVForwardingPublisher publisher = new MIRVForwardingPublisher();
				publisher.setDestination(destination);
				publisher.setInformation(provision);
				publisher.setOwner(this);
				publisher.open(null);
				forwarders.add(publisher);
			}
			
			// Per-variant proxies go to the variant's own ingests and are fed by the run loop
			// after each dispatch.
			for(ProcessState p : states) {
				destinations = new ArrayList<Ingest>();
				if (p.provision.getPrimaries() != null) {
					destinations.addAll(p.provision.getPrimaries());
				}
				if (p.provision.getSecondaries() != null) {
					destinations.addAll(p.provision.getSecondaries());
				}
				for (Ingest destination : destinations) {
					MIRVForwardingPublisher publisher = new MIRVForwardingPublisher();
					publisher.setDestination(destination);
					publisher.setInformation(p.provision);
					publisher.setOwner(this);
					publisher.open(null);
					p.proxies.add(publisher);
				}
			}
			
			// Set last, so the run loop never sees partly built states or forwarders.
			ready = true;

		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * Keeps an existing videoBR, otherwise uses width × height × 2 (1280 × 720 gives 1843200).
	 * Both dimensions must be present as Integer values, because the casts unbox them.
	 */
	private void fillDefaultBitrate(Provision p) {
		int width = (int) p.getParameters().get("videoWidth");
		int height = (int) p.getParameters().get("videoHeight");
		int br = 0;
		if (p.getParameters().containsKey("videoBR")) {
			br = (int) p.getParameters().get("videoBR");
			logger.debug("using {} * {} = {}", width, height, br);
		} else {
			br = width * height * 2;
			logger.warn("adding default videoBR {} * {} = {}", width, height, br);
		}
		p.getParameters().put("videoBR", br);
	}

	/**
	 * Each stream name gets its executor and connect task only once; a repeated name is skipped.
	 */
	private void startVariant(Provision p) {
		logger.info("kick off variant {}", p.getStreamName());
		Runnable task;
		if (!variantExecutors.containsKey(p.getStreamName())) {
			ExecutorService proEx = Executors.newFixedThreadPool(2);
			variantExecutors.put(p.getStreamName(), proEx);
			try {
				logger.info("registering {}", p.getStreamName());
				task = createVariantTask(p);
				submitTask(p.getStreamName(), task);
			} catch (Exception e) {
				logger.error("", e);
			}
		}
	}

	private Runnable createVariantTask(Provision variant) {
		return new StreamConnectTask(this, variant);
	}

	/**
	 * Returns null when the name has no executor, and the task does not run.
	 */
	Future<?> submitTask(String name, Runnable task) {
		if (variantExecutors.containsKey(name)) {
			return variantExecutors.get(name).submit(task);
		}
		return null;
	}

	/**
	 * guid combines "mirv//" with the context path and the stream name; it becomes this side
	 * stream's id and the name of the engine threads.
	 */
	public void setProvision(Provision provision) {
		this.provision = provision;
		this.guid = Provision.makeGuid("mirv" + "//" + provision.getContextPath(),
				provision.getStreamName());
	}

	public Provision getProvision() {
		return provision;
	}

	/**
	 * Big-endian read of four bytes; a first byte of 0x80 or more gives a negative value, which
	 * convertAvcPacket rejects.
	 */
	private static int readIntBE(byte[] packet, int offset) {
		return (packet[offset] & 0xff) << 24 | (packet[offset + 1] & 0xff) << 16 | (packet[offset + 2] & 0xff) << 8
				| (packet[offset + 3] & 0xff);
	}

	@Override
	public void run() {
		String name = Thread.currentThread().getName();
		// The thread name is restored just before the processor is closed.
		Thread.currentThread().setName("mirv" + "/" + provision.getGuid() + "/" + provision.getStreamName());
		while (running) {
			try {
				// Checks every 100 ms until setVariants finishes or the stream stops; a stop
				// before setup skips straight to teardown.
				while(!ready && running) {
					Thread.sleep(100);
				}
				if (!ready) {
					// stopped before the variants were set up
					break;
				}
					// The 25 ms poll bounds how long each pass waits for video before draining the
					// output queues.
					VideoProcessData vpi = videoInput.poll(25, TimeUnit.MILLISECONDS);
					if (vpi != null) {
						processVideo(vpi.time, vpi.data);
					}
			} catch (InterruptedException e) {
				break;
			}

			// Drains each state's three queues completely, each time taking the head with the
			// earliest timestamp, with an empty queue counting as Long.MAX_VALUE. Ties go to
			// video, then audio: with rpc 100, video 100 and audio 90, audio goes first, then
			// video, then rpc. Only what is already queued is compared.
			for (int i = 0; i < states.length; i++) {
				while (true) {
					long rpcTime = Long.MAX_VALUE, audioTime = Long.MAX_VALUE, videoTime = Long.MAX_VALUE;
					if (states[i].videoOutput.size() > 0) {
						videoTime = states[i].videoOutput.peek().getTimestamp();
					}
					if (states[i].audioOutput.size() > 0) {
						audioTime = states[i].audioOutput.peek().getTimestamp();
					}
					if (states[i].rpcOutput.size() > 0) {
						rpcTime = states[i].rpcOutput.peek().getTimestamp();
					}
					if (rpcTime == Long.MAX_VALUE && videoTime == Long.MAX_VALUE && audioTime == Long.MAX_VALUE) {
						break;
					} else if (rpcTime < Long.MAX_VALUE && rpcTime < videoTime && rpcTime < audioTime) {
						try {
							final ProStream prost = streams.get(states[i].streamName);
							final Notify rpc = states[i].rpcOutput.take();
							final int j = i;
							// Notify events go to the variant's executor through
							// NotifyDispatchTask instead of being dispatched on this thread; j is
							// a final copy of i for the task.
							submitTask(states[j].streamName, new NotifyDispatchTask(this ,prost, rpc ,j));
						} catch (InterruptedException e) {
							continue;
						}
					} else if (videoTime < Long.MAX_VALUE && videoTime <= audioTime) {
						try {
							ProStream prost = streams.get(states[i].streamName);
							VideoData video = states[i].videoOutput.take();
							prost.dispatchEvent(video);
							// Rewound after dispatch, so each proxy message is built from the
							// start of the payload.
							video.getData().rewind();
							for (MIRVForwardingPublisher publisher : states[i].proxies) {
								try {
									publisher.publishStreamData(RTMPMessage.build(video));
								} catch (Exception e) {
									logger.error("", e);
								}
							}
						} catch (InterruptedException e) {
							continue;
						}
					} else if (audioTime < Long.MAX_VALUE) {
						try {
							ProStream prost = streams.get(states[i].streamName);
							AudioData audio = states[i].audioOutput.take();
							prost.dispatchEvent(audio);
							// Rewound for the same reason as video, before the proxies build their
							// messages.
							audio.getData().rewind();
							for (MIRVForwardingPublisher publisher : states[i].proxies) {
								try {
									publisher.publishStreamData(RTMPMessage.build(audio));
								} catch (Exception e) {
									logger.error("", e);
								}
							}
						} catch (InterruptedException e) {
							continue;
						}
					}
				}
			}
		}
		// Teardown order is executors, then source forwarders, variant proxies and variant
		// streams; each failure is logged or ignored, so the later steps still run.
		for (Map.Entry<String, ExecutorService> e : variantExecutors.entrySet()) {
			e.getValue().shutdown();
		}
		for (MIRVForwardingPublisher publisher : forwarders) {
			try {
				publisher.close();
			} catch (Exception e) {
				logger.error("",e);
			}
		}
		for(ProcessState state : states) {
			// a state is missing when setVariants stopped early
			if (state == null) {
				continue;
			}
			for(MIRVForwardingPublisher publisher : state.proxies) {
				try {
					publisher.close();
				} catch (Exception e) {
				}
			}
		}
		streams.entrySet().forEach(entry -> {
			try {
				ProStream stream = entry.getValue();
				stream.getScope().disconnect(stream.getConnection());
				stream.close();
			} catch (Exception ee) {
			}
		});
		logger.info("mirv exit");
		Thread.currentThread().setName(name);
		// Reset together with processorPointer, so processVideo drops frames once the processor is
		// closed.
		ready = false;
		loader.close(processorPointer);
		processorPointer = 0;
	}

	/**
	 * Splits an Annex B buffer into NAL units without their start codes. A unit begins after 00 00
	 * 01 and ends at the next 00 00 00 01 found by findStartCode, or at the end of the buffer. A
	 * four-byte start code is matched on its last three bytes, one position in.
	 */
	private LinkedList<byte[]> splitNalUnits(byte[] buf) {
		LinkedList<byte[]> nalUnits = new LinkedList<byte[]>();
		int currentPos = 0;
		while (currentPos < buf.length - 4) {
			if (buf[currentPos] == 0 && buf[currentPos + 1] == 0 && buf[currentPos + 2] == 1) {
				int nalUnitStart = currentPos + 3;
				currentPos = nalUnitStart;
				int nalUnitEnd = findStartCode(buf, currentPos);
				if (nalUnitEnd < 0) {
					nalUnitEnd = buf.length;
				}
				byte[] nalUnit = Arrays.copyOfRange(buf, nalUnitStart, nalUnitEnd);
				nalUnits.add(nalUnit);
				currentPos = nalUnitEnd;
			} else {
				currentPos++;
			}
		}
		return nalUnits;
	}

	/**
	 * Returns the index of the first 00 00 00 01 at or after offset, or -1; the search stops four
	 * bytes before the end.
	 */
	private int findStartCode(byte[] buf, int offset) {
		for (int i = offset; i < buf.length - 4; i++) {
			if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 0 && buf[i + 3] == 1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Turns one processed frame into FLV AVC tags on the variant's videoOutput. SPS and PPS units
	 * are stored in the state's setup, slices become inter-frame tags and IDR units become
	 * key-frame tags. Each tag is a five-byte header, a four-byte length and the NAL unit,
	 * matching the 4-byte prefix size declared in the configuration record.
	 */
	protected void convertToVideoData(int index, VideoProcessData data) {
		if(data == null) {
			return;
		}
		boolean headersSent = false;
		while (data != null && !data.processed.isEmpty()) {
			byte[] nal = data.processed.poll();
			if (nal == null || nal.length == 0) {
				continue;
			}
			int nalType = nal[0] & 0x1F; // 0001 1111
			switch (nalType) {
			case 1: {
				// non idr
				byte[] nal1 = new byte[nal.length + 9];
				// 0x27 marks an inter frame with codec AVC; it is followed by packet type 1 and a
				// zero composition time.
				nal1[0] = 0x27;
				nal1[1] = 1;
				nal1[2] = nal1[3] = nal1[4] = 0;
				nal1[5] = (byte) ((nal.length >> 24) & 0xff);
				nal1[6] = (byte) ((nal.length >> 16) & 0xff);
				nal1[7] = (byte) ((nal.length >> 8) & 0xff);
				nal1[8] = (byte) (nal.length & 0xff);

				System.arraycopy(nal, 0, nal1, 9, nal.length);
				VideoData vdata = new VideoData(IoBuffer.wrap(nal1));
				vdata.setSourceType(Constants.SOURCE_TYPE_LIVE);
				vdata.setHeader(new Header());
				vdata.getHeader().setStreamId(1);
				vdata.setTimestamp((int) data.time);
				states[index].videoHeadTime.set(data.time);

				states[index].videoOutput.add(vdata);
				break;
			}
			case 5: // IDR NAL unit
			{
				// skip the IDR until sps and pps are known
				if (states[index].setup.sps == null || states[index].setup.pps == null) {
					break;
				}

				// size counts 5 tag header bytes, then 8 fixed record bytes (version, profile,
				// compatibility, level, length-size byte, SPS count, SPS length), then 3 for the
				// PPS count and length. A 25-byte SPS and a 4-byte PPS give 45.
				int size = 5 + 8 + states[index].setup.sps.length + 3 + states[index].setup.pps.length;
				byte[] out = new byte[nal.length + 9];

				out[0] = 0x17;
				out[1] = 1;
				out[2] = out[3] = out[4] = 0;
				out[5] = (byte) ((nal.length >> 24) & 0xff);
				out[6] = (byte) ((nal.length >> 16) & 0xff);
				out[7] = (byte) ((nal.length >> 8) & 0xff);
				out[8] = (byte) (nal.length & 0xff);

				System.arraycopy(nal, 0, out, 9, nal.length);

				VideoData idr = new VideoData(IoBuffer.wrap(out));
				idr.setSourceType(Constants.SOURCE_TYPE_LIVE);
				idr.setHeader(new Header());
				idr.getHeader().setStreamId(1);
				idr.setTimestamp((int) data.time);
				states[index].videoHeadTime.set(data.time);
				// headersSent is local, so a configuration tag precedes the first IDR of every
				// frame that contains one, not just the first IDR of the stream.
				if(!headersSent) {
					headersSent = true;
					byte[] c = new byte[size];
					int ofs = 0;
					c[ofs++] = 0x17; // keyframe/avc config
					c[ofs++] = 0;
					c[ofs++] = c[ofs++] = c[ofs++] = 0; // composition
					c[ofs++] = 1;
					// sps[0] is the NAL header byte, so bytes 1 to 3 are the profile, the
					// constraint flags and the level.
					c[ofs++] = states[index].setup.sps[1];
					c[ofs++] = states[index].setup.sps[2];
					c[ofs++] = states[index].setup.sps[3];
					// 0xFF declares 4-byte NAL lengths and 0xE1 declares a single SPS, with the
					// reserved bits set.
					c[ofs++] = (byte) 0xff;
					c[ofs++] = (byte) 0xe1;
					c[ofs++] = (byte) ((states[index].setup.sps.length >> 8) & 0xff);
					c[ofs++] = (byte) (states[index].setup.sps.length & 0xff);
					for (int i = 0; i < states[index].setup.sps.length; i++) {
						c[ofs++] = states[index].setup.sps[i];
					}
					c[ofs++] = 1;
					c[ofs++] = (byte) ((states[index].setup.pps.length >> 8) & 0xff);
					c[ofs++] = (byte) (states[index].setup.pps.length & 0xff);
					for (int i = 0; i < states[index].setup.pps.length; i++) {
						c[ofs++] = states[index].setup.pps[i];
					}
					
					VideoData header = new VideoData(IoBuffer.wrap(c));
					header.setTimestamp((int) data.time);
					header.setSourceType(Constants.SOURCE_TYPE_LIVE);
					header.setHeader(new Header());
					header.getHeader().setStreamId(1);
					states[index].videoOutput.add(header);
				}
				states[index].videoOutput.add(idr);
				break;
			}
			case 7:
				// sps
				states[index].setup.sps = nal;
				// SPS and PPS are kept whole, NAL header byte included, and only take effect for
				// IDRs that come after them.
				states[index].videoHeadTime.set(data.time);
				break;
			case 8:
				// pps
				states[index].setup.pps = nal;
				states[index].videoHeadTime.set(data.time);
				break;
			default:
				break;
			}

		}
	}

	@Override
	public Thread newThread(Runnable r) {
		// Every engine thread is named with guid; Thread rejects a null name, so setProvision must
		// run before anything is submitted to engine.
		return new Thread(r, guid);
	}

	public ExecutorService getEngine() {
		return engine;
	}

	/**
	 * Each forwarder event schedules its recovery task on engine; the three methods differ only in
	 * the task type.
	 */
	public void forwardRejected(MIRVForwardingPublisher publisher) {
		engine.submit(new ReconnectRetryTask(this, publisher));
	}

	public void forwardFail(MIRVForwardingPublisher publisher) {
		engine.submit(new ReopenAfterDelayTask(this, publisher));
	}

	public void forwardClosed(MIRVForwardingPublisher publisher) {
		engine.submit(new ReconnectTimerTask(this, publisher));
	}

}
