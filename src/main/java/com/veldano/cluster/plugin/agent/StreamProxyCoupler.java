/*
 * Receives RTMP audio, video and notify events from the restreamer it is switched to and rewrites
 * them for the proxy's broadcast stream. dispatchEvent shifts each timestamp by the gap between
 * the proxy's publish start and the restreamer's play start, and fills in the stream's codec info
 * from the first packets. It keeps the latest AVC and AAC configs so they can be put in front of
 * key frames, resent on a timer or pushed by forceDispatchConfigs; setSDP can build them in
 * advance. Media is queued only once both start times are known, and each dispatch makes sure a
 * single drainer task exists until stop is called.
 */
package com.veldano.cluster.plugin.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.cluster.ClusterAgent;
import com.veldano.cluster.plugin.ClusterPlugin;
import com.veldano.media.sdp.SDPFactory;
import com.veldano.media.sdp.SDPSingleLineDecoder;
import com.veldano.media.sdp.SDPTrack;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.server.stream.VeldaNoIO;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import net.iharder.Base64;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.AACAudio;
import org.red5.codec.AVCVideo;
import org.red5.codec.MP3Audio;
import org.red5.codec.SpeexAudio;
import org.red5.codec.StreamCodecInfo;
import org.red5.io.amf.Input;
import org.red5.io.amf.Output;
import org.red5.io.object.DataTypes;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventDispatcher;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.BaseEvent;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.event.VideoData.FrameType;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.Logger;

/**
 * Bridges events from a ClusterRestreamer into a VeldaNoStreamProxy. It stamps timestamps,
 * re-sends AVC and AAC configs, and buffers output in eventQueue for a QueueDrainer.
 */
public class StreamProxyCoupler implements IEventDispatcher {

	static Logger log = Red5LoggerFactory.getLogger(StreamProxyCoupler.class, "Cluster");

	/**
	 * Events waiting for the QueueDrainer submitted by scheduleTask; discontinuity clears it.
	 */
	ConcurrentLinkedQueue<IEvent> eventQueue = new ConcurrentLinkedQueue<>();

	/**
	 * Set by stop; once true, scheduleTask submits no drainer.
	 */
	AtomicBoolean stopped = new AtomicBoolean(false);

	/**
	 * Agent and stream identity reported through streamProxyError when handling an event fails.
	 */
	ClusterAgent agent;

	String host;

	int port;

	String context;

	String streamName;

	/**
	 * Drainer future; once it is set, scheduleTask never submits another.
	 */
	private Future<?> task;

	VeldaNoStreamProxy proxy;

	/**
	 * -1 means unset; computed from the first init frame after construction or after a
	 * discontinuity.
	 */
	private long baseTime = -1;

	/**
	 * Allow the AAC and AVC configs one send each while either start time is still zero;
	 * discontinuity resets both.
	 */
	private boolean audioSent, videoSent;

	private long lastTimestamp = 0;

	/**
	 * Wall-clock time of the last AAC config seen or resent, which drives the 4000 ms resend.
	 */
	private long lastAudioSendTime = 0;

	/**
	 * Class of the previous video packet from classifyVideo (1, 5 or 7), so the config is not
	 * inserted after a key frame or a config.
	 */
	private int lastVideoFrameType;

	private SDPSingleLineDecoder sdpDecoder;

	/**
	 * Tracks from the last SDP; buildVideoConfig reads videoTrack.
	 */
	private SDPTrack audioTrack;

	private SDPTrack videoTrack;

	private byte[] sps;

	private byte[] pps;

	/**
	 * Latest AVC config, either taken from the incoming stream or built from SDP.
	 */
	private VideoData videoConfig;

	private byte[] audioSpecificConfig;

	/**
	 * FLV AAC sequence-header event, built from the SDP's audioSpecificConfig or taken from the
	 * incoming stream.
	 */
	private AudioData audioConfig;

	/**
	 * Codec id of the first audio packet seen while the stream had no audio codec; 0 until then.
	 */
	private int audioCodecId;

	private ClusterRestreamer restreamer;

	/**
	 * Publish start minus play start in ms, subtracted from every incoming timestamp; it keeps its
	 * last value (0 at first) until both start times are nonzero.
	 */
	private long timeOffset;

	/**
	 * Used only for trace logging of key-frame spacing.
	 */
	private long lastKeyFrameTime;

	private long lastVideoTimestamp;

	/**
	 * Detaches the previous restreamer by clearing its coupler, then attaches this coupler to the
	 * new one.
	 */
	public void switchTo(ClusterRestreamer restreamer) {

		log.info("setting input to {}   {}    {}  ", restreamer.getHost(), restreamer.getContext(), restreamer.getPlayName());

		if (this.restreamer != null) {
			this.restreamer.setCoupler(null);
		}

		this.restreamer = restreamer;
		this.restreamer.setCoupler(this);

	}

	/**
	 * Drops queued events and resets state so the next init frame recomputes baseTime and the next
	 * configs are sent once again.
	 */
	public void discontinuity() {

		eventQueue.clear();
		baseTime = -1;
		audioSent = videoSent = false;

	}

	@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
	@Override
	public void dispatchEvent(IEvent event) {

		if (log.isTraceEnabled()) {

			if (event instanceof VideoData) {
				VideoData data = (VideoData) event;
				if (data.isConfig()) {

					IoBuffer payload = data.getData();
					// Absolute gets at offsets 6 to 8 hit the bytes that buildVideoConfig fills
					// from sps[1..3]; the rewind leaves the payload at position 0.
					int profile = payload.get(6) & 0xff;
					int compat = payload.get(7) & 0xff;
					int level = payload.get(8) & 0xff;

					payload.rewind();

					log.debug("{}  config  {}   {}   {} ", streamName, Integer.toHexString(profile), Integer.toHexString(compat), Integer.toHexString(level));

				} else if (data.getFrameType() == FrameType.KEYFRAME) {

					log.debug("{}  key frame. last key frame ms: {}", streamName, System.currentTimeMillis() - lastKeyFrameTime);
					lastKeyFrameTime = System.currentTimeMillis();

				}
			}

		}

		final BaseEvent baseEvent = (BaseEvent) event;

		if (baseEvent.getDataType() == Constants.TYPE_VIDEO_DATA) {
			lastVideoTimestamp = baseEvent.getTimestamp();
		}

		boolean isInit = false;

		final byte dataType = baseEvent.getDataType();

		// Both start times must be known: a publish start of 5000 and a play start of 3000 give an
		// offset of 2000.
		if (restreamer.getPlayStartTime() != 0 && proxy != null && proxy.getPublishStartTime() != 0) {
			timeOffset = proxy.getPublishStartTime() - restreamer.getPlayStartTime();
		}

		lastTimestamp = baseEvent.getTimestamp();

		// The mask keeps the result in the unsigned 32-bit range: with offset 2000, timestamp 2500
		// gives 500, while 1500 wraps to 4294966796.
		final long ts = (lastTimestamp - timeOffset) & 0xffffffffL;

		if (baseEvent != null) {

			// isInit marks a frame that is neither a sequence header nor a key frame: audio whose
			// first byte is 0x17 or 0xaf followed by a nonzero byte, and video that classifyVideo
			// puts in class 1.
			switch (dataType) {

				case Constants.TYPE_AUDIO_DATA:
					if (!isAudioSync((AudioData) baseEvent)) {
						isInit = true;
					}
					break;

				case Constants.TYPE_VIDEO_DATA:
					final int frameType = classifyVideo((VideoData) baseEvent);
					if (frameType == 1) {
						isInit = true;
					}

				default:
					break;
			}

			// Without a proxy the event is dropped before any queueing or drainer scheduling.
			if (proxy == null) {
				log.error("No dispatcher proxy");
				return;
			}

			// baseTime is fixed once, from the first init frame after publishing has started. With
			// now 10000 and publish start 8000 it becomes 2000 + 100 = 2100; a first timestamp of
			// 3000 exceeds that, so it falls back to 0.
			if (isInit && baseTime == -1) {
				if (proxy.getPublishStartTime() > 0) {

					log.debug("time : {}   {}", baseEvent.getTimestamp(), baseEvent.getDataType());

					long firstTimestamp = baseEvent.getTimestamp() & 0xffffffffL;
					baseTime = System.currentTimeMillis() - proxy.getPublishStartTime();
					baseTime = Math.max(baseTime, 0L);
					baseTime += 100;

					log.debug("baseTimeFromPublish {}  first time stamp {}", baseTime, firstTimestamp);

					if (firstTimestamp > baseTime) {
						log.debug("discard baseTime");
						baseTime = 0;
					}
				}
			}

			// Audio, video and notify outputs all take this header and set its timer to ts, while
			// the resent configs take clones of it.
			final Header header = baseEvent.getHeader();

			final long adjustedTimer = header.getTimer() & 0xffffffffL;

			if (baseTime > -1) {
				// the base time adjusted timer is computed but not applied to the outgoing events
				final long bt = baseTime;
				long upTs = adjustedTimer + bt;
				upTs = upTs & 0xffffffffL;
			}

			IRTMPEvent outEvent = null;

			try {
				switch (dataType) {

					// Audio fills codec info from the first packet, tracks and periodically
					// resends the AAC config, then is retimed to ts.
					case Constants.TYPE_AUDIO_DATA: {
						final AudioData data = new AudioData(((AudioData) baseEvent).getData(), true);

						if (proxy.getStream() != null) {

							ClientBroadcastStream stream = proxy.getStream();
							if (stream.getCodecInfo().getAudioCodec() == null) {
								StreamCodecInfo codecInfo = (StreamCodecInfo) stream.getCodecInfo();
								audioCodecId = data.getCodecId();
								log.debug("setting audio type {}", audioCodecId);

								// Ids not listed leave the codec unset but still flag the stream
								// as having audio.
								switch (audioCodecId) {

									case 2:// MP3
									case 14:// MP3 8Khz
										codecInfo.setAudioCodec(new MP3Audio());
										break;
									case 10:// AAC
										codecInfo.setAudioCodec(new AACAudio());
										break;
									case 11:// Speex
										codecInfo.setAudioCodec(new SpeexAudio());
										break;
								}

								codecInfo.setHasAudio(true);
							}

							long ct = System.currentTimeMillis();

							// Only AAC sequence headers are remembered, and each one restarts the
							// resend timer; audioCodecId is set only above, while the stream lacks
							// an audio codec.
							if (audioCodecId == 10 && isAudioSync(data)) {
								lastAudioSendTime = ct;
								audioConfig = new AudioData(((AudioData) baseEvent).getData(), true);
							}

							if (audioConfig != null) {
								// Resends the last config once more than 4000 ms have passed since
								// it was last seen or sent: seen at 10000, a packet at 14500
								// triggers a resend stamped with that packet's ts.
								if ((ct - lastAudioSendTime) > 4000) {
									audioConfig.setHeader(header.clone());
									lastAudioSendTime = ct;
									audioConfig.getHeader().setTimer((int) ts);
									audioConfig.setTimestamp((int) ts);

									// Before both start times exist no media is queued, so the
									// config goes out at most once to prime the stream; after that
									// every resend is queued.
									if (restreamer.getPlayStartTime() == 0 || proxy.getPublishStartTime() == 0) {

										if (!this.audioSent) {
											this.audioSent = true;
											eventQueue.offer(audioConfig);
										}
									} else {
										eventQueue.offer(audioConfig);
									}

								}
							}

							data.setHeader(header);
							data.getHeader().setTimer((int) ts);
							data.setTimestamp((int) ts);
							outEvent = data;

						} else {
							throw new Exception("Proxy stream missing");
						}

						break;
					}

					case Constants.TYPE_VIDEO_DATA:

						// Any video is recorded as AVC on the first packet, then the packet is
						// retimed and classified.
						if (proxy.getStream() != null) {

							ClientBroadcastStream stream = proxy.getStream();
							if (stream.getCodecInfo().getVideoCodec() == null) {
								StreamCodecInfo codecInfo = (StreamCodecInfo) stream.getCodecInfo();
								codecInfo.setVideoCodec(new AVCVideo());

								codecInfo.setHasVideo(true);
							}

							VideoData data = new VideoData(((VideoData) baseEvent).getData(), true);

							data.setHeader(header);
							data.getHeader().setTimer((int) ts);
							data.setTimestamp((int) ts);

							final int frameType = classifyVideo(data);

							// A later config replaces an earlier one, including one built from
							// SDP.
							if (frameType == 7) {
								log.trace("video config received");
								// this is config
								videoConfig = data;
							}

							// insert the config before a key frame unless a key frame or config was just sent
							if (videoConfig != null && frameType == 5 && this.lastVideoFrameType != 5 && this.lastVideoFrameType != 7) {

								log.trace(" insert vid config");

								// The config gets a clone of the key frame's header and its ts, so
								// it goes into the queue just ahead of the key frame with the same
								// time; for packets of class 1, 5, 5 it is inserted only before
								// the first 5.
								videoConfig.setHeader(header.clone());
								videoConfig.getHeader().setTimer((int) ts);
								videoConfig.setTimestamp((int) ts);

								// Same once-only rule as the audio config, tracked by videoSent.
								if (restreamer.getPlayStartTime() == 0 || proxy.getPublishStartTime() == 0) {
									if (!this.videoSent) {
										this.videoSent = true;
										eventQueue.offer(videoConfig);
									}
								} else {
									eventQueue.offer(videoConfig);
								}
							}

							this.lastVideoFrameType = frameType;

							outEvent = data;

							break;
						} else {
							throw new Exception("Proxy stream missing");
						}

					// Only notifies whose first AMF value is a string are forwarded; @setDataFrame
					// and any other first value leave outEvent null, so the event is dropped.
					case Constants.TYPE_NOTIFY:
						Notify notify = (Notify) baseEvent;

						final IoBuffer notifyBuffer = notify.getData();
						Input input = new Input(notifyBuffer);

						final byte actionType = input.readDataType();
						// string
						if (actionType == DataTypes.CORE_STRING) {
							final String action = input.readString();
							if (!action.equals("@setDataFrame")) {
								// onMetaData is decoded and rebuilt as a fresh AMF0 string
								// followed by a map.
								if (action.equals("onMetaData")) {

									Map onMetaData = null;

									byte metaDataType = input.readDataType();
									// switch to AMF3 decoding
									if (metaDataType == DataTypes.CORE_SWITCH) {

										input = new org.red5.io.amf3.Input(notifyBuffer);
										((org.red5.io.amf3.Input) input).enforceAMF3();
										metaDataType = input.readDataType();

									}

									// Handles a map, an array, a JSON string or any other object;
									// for JSON only a top-level object's entries are kept, each
									// read with getAsString, so any other JSON yields an empty
									// map.
									switch (metaDataType) {
										case DataTypes.CORE_MAP:// map
											onMetaData = (Map<String, Object>) input.readMap();
											break;
										case DataTypes.CORE_ARRAY:// array
											onMetaData = (Map<String, Object>) input.readArray(Object[].class);
											break;
										case DataTypes.CORE_STRING:// json string
											final String json = input.readString();
											final JsonElement element = new JsonParser().parse(json);
											final Map<String, String> tMap = new HashMap<>();
											if (element.isJsonObject()) {
												JsonObject obj = element.getAsJsonObject();
												Set<Map.Entry<String, JsonElement>> entries = obj.entrySet();
												for (Map.Entry<String, JsonElement> entry : entries) {
													tMap.put(entry.getKey(), entry.getValue().getAsString());
												}
											}
											onMetaData = tMap;
											break;
										default:
											onMetaData = (Map<String, Object>) input.readObject();
									}

									// Starts at 256 bytes and grows for larger metadata.
									final IoBuffer buf = IoBuffer.allocate(256);
									buf.setAutoExpand(true);
									Output out = new Output(buf);
									out.writeString(action);
									out.writeMap(onMetaData);

									// flip sets the limit to the written length and the position
									// to 0, so the new Notify reads its body from the start.
									buf.flip();

									Notify metaNotify = new Notify(buf, notify.getAction());

									metaNotify.setType(notify.getType());
									metaNotify.setSource(notify.getSource());
									metaNotify.setTimestamp((int) ts);
									metaNotify.setHeader(header);
									metaNotify.setSourceType(Constants.SOURCE_TYPE_LIVE);
									metaNotify.getHeader().setDataType(Constants.TYPE_NOTIFY);
									metaNotify.getHeader().setTimer((int) ts);
									metaNotify.setTimestamp((int) ts);

									outEvent = metaNotify;

								} else {

									// pass other notifications on as a copy
									notifyBuffer.rewind();
									// The rewind makes the copy include the action name already
									// read; the copy is sized to the remaining bytes.
									final IoBuffer copy = IoBuffer.allocate(notifyBuffer.remaining());
									copy.put(notifyBuffer);
									copy.flip();

									Notify copyNotify = new Notify(copy, notify.getAction());

									copyNotify.setType(notify.getType());
									copyNotify.setSource(notify.getSource());
									copyNotify.setTimestamp((int) ts);
									copyNotify.setHeader(header);
									copyNotify.setSourceType(Constants.SOURCE_TYPE_LIVE);
									copyNotify.getHeader().setDataType(Constants.TYPE_NOTIFY);
									copyNotify.getHeader().setTimer((int) ts);
									copyNotify.setTimestamp((int) ts);

									outEvent = copyNotify;

								}

							}
						}

						// Leaves the source event's buffer back at position 0 after parsing.
						notify.getData().rewind();

						break;

					default:
						log.trace("Unhandled type: {}", dataType);
				}

				if (outEvent != null) {
					// Outputs before both start times are known are dropped; only the configs
					// above can get through earlier.
					if (restreamer.getPlayStartTime() != 0 && proxy != null && proxy.getPublishStartTime() != 0) {
						eventQueue.offer(outEvent);
					}
				}

			} catch (Exception e) {
				// Any failure, such as a missing proxy stream, reports a proxy error to the agent
				// when one is set and stops the coupler.
				log.info("Exception handling event type: {} proxy: {}", dataType, proxy);
				if (log.isDebugEnabled()) {
					log.warn("Exception handling event", e);
				}

				if (agent != null) {
					agent.streamProxyError(host, port, context, streamName);
				}

				stop();
			}

			// Also runs after a failure, but stop has set stopped, so no drainer is submitted
			// then.
			scheduleTask();
		}
	}

	/**
	 * Submits one QueueDrainer through ClusterPlugin.submit; does nothing if task is already set
	 * or the coupler is stopped.
	 */
	private void scheduleTask() {

		if (task == null && !stopped.get()) {
			task = ClusterPlugin.submit(new QueueDrainer(this));
		}

	}

	/**
	 * Reads the first two bytes and rewinds: 0x17 0x00 gives 7, 0x17 0x01 gives 5, and anything
	 * else, or no data, gives 1.
	 */
	private int classifyVideo(IStreamPacket packet) {
		IoBuffer data = packet.getData();
		if (data != null) {
			int frameType = data.get() & 0xff;
			int frameCodec = data.get() & 0xff;
			data.rewind();
			if (frameType == 0x17 && frameCodec == 0) {
				// AVC avc config
				return 7;
			} else if (frameType == 0x17 && frameCodec == 1) {
				// key frame
				return 5;
			}
		}
		// inter frame or unhandled event
		return 1;
	}

	/**
	 * True for 0x17 or 0xaf followed by 0x00, and for any first byte other than those two; false
	 * with no data or when 0x17 or 0xaf is followed by a nonzero byte.
	 */
	private boolean isAudioSync(IStreamPacket packet) {

		boolean audioSync = false;

		IoBuffer data = packet.getData();
		if (data != null) {
			int frameType = data.get() & 0xff;
			int frameCodec = data.get() & 0xff;
			data.rewind();
			if (frameType == 0x17 && frameCodec == 0) {
				audioSync = true;
			} else if (frameType == 0xaf && frameCodec == 0) {
				// AAC sequence header
				audioSync = true;
			} else if (frameType != 0x17 && frameType != 0xaf) {
				// other formats
				audioSync = true;
			}

		}

		return audioSync;
	}

	/**
	 * Parses SDP text line by line. An audio track with a config parameter yields audioConfig
	 * unless one exists already, and a video track replaces videoConfig with whatever
	 * buildVideoConfig returns, null included.
	 */
	public void setSDP(String newDescription) {

		sdpDecoder = SDPFactory.createSessionDescriptionDecoder();

		final String[] lines = newDescription.split("\n");

		for (final String line : lines) {

			sdpDecoder.readLine(line);

		}

		final SessionDescription desc = sdpDecoder.doFinal();

		log.debug("{}", desc.toString());

		audioTrack = desc.getAudioTrack();

		if (audioTrack != null) {

			final Map<String, String> parameters = audioTrack.getParameters();

			if (parameters.containsKey("config")) {

				if (audioConfig == null) {

					final String config = parameters.get("config");
					log.debug("a config {}", config);

					try {

						// Hex string to bytes; for bytes 0x12 0x10 the fields below come out as
						// objectType 2, freqIndex 4 and channels 2.
						audioSpecificConfig = Hex.decodeHex(config.toCharArray());

						final int objectType = (audioSpecificConfig[0] >> 3) & 0x1f;
						final int freqIndex = ((audioSpecificConfig[0] & 0x07) << 1) | ((audioSpecificConfig[1] >> 7) & 0x01);
						final int channels = (audioSpecificConfig[1] & 0x78) >> 3;

						log.debug("objectType {} freqIndex {} channels {}", objectType, freqIndex, channels);

						// Puts the config behind the 0xaf 0x00 prefix, which isAudioSync treats as
						// a sync packet.
						final IoBuffer buf = IoBuffer.allocate(2 + audioSpecificConfig.length);
						buf.setAutoExpand(true);
						buf.put(new byte[] { (byte) 0xaf, (byte) 0x00 });
						buf.put(audioSpecificConfig);
						buf.flip();
						audioConfig = new AudioData(buf);

					} catch (DecoderException e) {
						// On a bad hex string audioConfig stays null, so a later SDP can try
						// again.
						log.debug("error decoding audio asc");
					}

					videoConfig = buildVideoConfig();

				}

			}
		}

		videoTrack = desc.getVideoTrack();

		if (videoTrack != null) {

			videoConfig = buildVideoConfig();

		}

	}

	/**
	 * Builds an FLV AVC config event from the video track's sprop-parameter-sets and stores the
	 * decoded sps and pps. It returns null unless the encoding is h264 in any case and both sets
	 * decode.
	 */
	private VideoData buildVideoConfig() {

		log.debug("produce headers");

		if (videoTrack != null) {

			final String encoding = videoTrack.getEncoding().toLowerCase();

			if ("h264".equals(encoding)) {

				final Map<String, String> parameters = videoTrack.getParameters();

				final String config = parameters.get("sprop-parameter-sets");

				if (config != null) {
					log.debug("v config {}", config);

					// Expects base64 SPS then PPS, comma separated. If decoding fails, no config is
					// built.
					final String sConfig[] = config.split("(,)");

					try {
						sps = Base64.decode(sConfig[0].trim());

						pps = Base64.decode(sConfig[1].trim());
					} catch (final IOException e) {

						log.warn("", e);
						return null;
					}

					log.trace("decoded elements");

					// 5 header bytes, 8 fixed bytes plus the SPS, and 3 bytes plus the PPS: a
					// 20-byte SPS and a 4-byte PPS give 5 + 28 + 7 = 40.
					final byte[] configBuffer = new byte[5 + (8 + sps.length) + (3 + pps.length)];
					int i = 0;
					// The same two leading bytes that classifyVideo reads as class 7, followed by
					// three zero bytes.
					configBuffer[i++] = (byte) 0x17;
					configBuffer[i++] = 0; // H264 config
					configBuffer[i++] = 0;
					configBuffer[i++] = 0;
					configBuffer[i++] = 0;
					// Configuration record version 1, then profile, compatibility and level copied
					// from SPS bytes 1 to 3.
					configBuffer[i++] = 1;
					configBuffer[i++] = sps[1]; // sps[1]
					configBuffer[i++] = sps[2]; // sps[2]
					configBuffer[i++] = sps[3]; // sps[3]
					// 0xff gives 4-byte NAL length fields and 0xe1 declares one SPS; the PPS count
					// below is likewise 1.
					configBuffer[i++] = (byte) 0xff;
					configBuffer[i++] = (byte) 0xe1;
					// Each length goes out as two big-endian bytes, so only the low 16 bits of a
					// larger length are kept.
					configBuffer[i++] = (byte) ((sps.length >> 8) & 0xff);
					configBuffer[i++] = (byte) (sps.length & 0xff);
					for (int j = 0; j < sps.length; j++) {
						configBuffer[i++] = sps[j];
					}

					configBuffer[i++] = 1;

					configBuffer[i++] = (byte) ((pps.length >> 8) & 0xff);
					configBuffer[i++] = (byte) (pps.length & 0xff);
					for (int j = 0; j < pps.length; j++) {
						configBuffer[i++] = pps[j];
					}

					// SPS AND PPS

					final IoBuffer buf = IoBuffer.allocate(configBuffer.length);
					buf.setAutoExpand(true);

					for (int j = 0; j < configBuffer.length; j++) {
						buf.put(configBuffer[j]);
					}

					buf.flip();

					// add the config
					final VideoData videoConfig = new VideoData(buf);
					videoConfig.setSourceType(Constants.SOURCE_TYPE_LIVE);

					return videoConfig;
				}

				log.warn("track.parameters missing {}", parameters);

				return null;
			}

			return null;
		}

		return null;

	}

	/**
	 * Must be set before events arrive, or dispatchEvent drops them.
	 */
	public void setProxy(VeldaNoStreamProxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Blocks new drainer submissions and detaches from the current restreamer; events already
	 * queued stay in the queue.
	 */
	public void stop() {

		stopped.set(true);

		if (restreamer != null) {
			restreamer.setCoupler(null);
		}

	}

	public void setName(String name) {
		this.streamName = name;
	}

	/**
	 * Queues copies of the current configs stamped with the proxy's approximate timestamp, without
	 * the start-time checks; any exception, including a null proxy, is swallowed.
	 */
	public void forceDispatchConfigs() {
		try {
			scheduleTask();

			if (videoConfig != null) {
				IRTMPEvent msg = VeldaNoIO.copy(videoConfig);
				msg.setTimestamp((int) proxy.getApproximateTimestamp());
				eventQueue.offer(msg);
			}
			if (audioConfig != null) {
				IRTMPEvent msg = VeldaNoIO.copy(audioConfig);
				msg.setTimestamp((int) proxy.getApproximateTimestamp());
				eventQueue.offer(msg);
			}
		} catch (Exception e) {
			// ignore
		}
	}

}
