package com.veldano.cluster.plugin.agent;

import com.veldano.restreamer.ConnectorShell;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;

import org.red5.codec.StreamCodecInfo;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.scope.IScope;
import org.red5.server.messaging.IPipe;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy to handle remote streams piped to a local client broadcast stream.
 *
 */
public class VeldaNoStreamProxy {

    /**
     * Logger
     */
    private static Logger log = LoggerFactory.getLogger(VeldaNoStreamProxy.class);

    private String streamName;

    private boolean stopped;

    // pushed data until a stream instance is available
    private ConcurrentLinkedQueue<IEvent> pendingEvents = new ConcurrentLinkedQueue<IEvent>();

    /**
     * Start time of published stream
     */
    private long publishStartTime = 0L;

    private Object[] params = new Object[]{};

    /**
     * Future available once restream proxy is created.
     */
    private Future<?> restreamFuture;
    /**
     * Reference to stream, available once restream proxy is created.
     */
    private ClientBroadcastStream stream;
    private RemoteSDPGetter sdpGetter;

    private boolean started;

    private IScope app;

    /**
     * Constructor
     *
     * @param params parameters
     */
    public VeldaNoStreamProxy(Object[] params) {
        // The params array is kept by reference and handed to ConnectorShell.Connect2 on start.
        this.params = params;
    }

    /**
     * Starts the ClientBroadcastStream.
     *
     */
    public void start(String name, String sdp) {
        // Set before connecting, so isStarted is true even if the connect fails or throws.
        started = true;
        log.debug("start: {}", name);
        streamName = name;
        stream = ConnectorShell.Connect2(app, name, params);
        log.debug("stream: {}", stream);
        MultiThreadedApplicationAdapter h = stream != null ? (MultiThreadedApplicationAdapter) stream.getScope().getHandler() : null;
        if (h != null) {
            // The application handler is told of the publish before the stream starts, and only
            // when the scope has a handler.
            h.streamPublishStart(stream);
        }
        if (stream != null) {
            // The creation time becomes the publish start time reported by getPublishStartTime.
            publishStartTime = stream.getCreationTime();
            stream.start();
            stream.startPublishing();
        }
    }

    /**
     * Stops the ClientBroadcastStream.
     */
    public void stop() {
        log.debug("Close connector shell: {}", streamName);
        // cancel the sdp getter
        if (sdpGetter != null) {
            // Cancelled first so the getter stops requesting SDP for a stream being torn down.
            sdpGetter.cancel();
        }
        if (stream != null) {
            // The stream's connection is disconnected from its scope before the stream is closed.
            stream.getScope().disconnect(stream.getConnection());
            stream.close();
            stream = null;
        }
        if (restreamFuture != null) {
            restreamFuture.cancel(true);
            restreamFuture = null;
        }
        // From here on pushMessage throws, and anything still queued is discarded.
        stopped = true;
        pendingEvents.clear();
    }

    /**
     * Callback when a message is received.
     *
     * @throws IOException if stopped
     */
    public void pushMessage(IPipe pipe, IEvent message) throws IOException {
        // A stopped proxy rejects every message with an IOException.
        if (stopped) {
            throw new IOException();
        }
        // queue up the data until the stream is available
        if (message != null) {
            // Events are queued even when a stream exists, so earlier buffered events are
            // dispatched ahead of this one, in arrival order.
            pendingEvents.add(message);
            // now check for starting
            if (stream != null) {
                // dispatch all pending events
                while (pendingEvents.size() > 0) {
                    IEvent event = pendingEvents.poll();
                    stream.dispatchEvent(event);
                }
            } else {
                log.debug("no stream instance to publish media");
            }
        }

    }

    /**
     * Returns the approximate playback timestamp.
     *
     * @return timestamp
     */
    public long getApproximateTimestamp() {
        long result = 0;
        if (stream != null) {
            // - 1 sec to make sure it won't drop the frame for negative
            result = System.currentTimeMillis() - 1000L - stream.getCreationTime();
            if (result < 0) {
                result = 0;
            }
            result = result & 0xFFFFFFFFL;
        }
        return result;
    }

    /**
     * Sets the subscriber scope.
     *
     * @param scope application scope
     */
    public void setApp(IScope scope) {
        log.debug("setApp: {}", scope);
        app = scope;
    }

    /**
     * Is restreamer started
     *
     * @return true for started, false for not
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Store the restream proxy future instance for subscriber consumer.
     *
     * @param restreamFuture future instance
     */
    public void setRestreamFuture(Future<?> restreamFuture) {
        this.restreamFuture = restreamFuture;
    }

    /**
     * Grab the restream proxy future instance
     *
     * @return restreamFuture future instance
     */
    public Future<?> getRestreamFuture() {
        return restreamFuture;
    }

    /**
     * Returns the stream instance associated with the subscription
     *
     * @return clientBroadcastStream ClientBroadcastStream
     */
    public ClientBroadcastStream getStream() {
        return stream;
    }

    /**
     * Returns the creation time of the rtmp client/connection, which is consumed when playing back the published stream.
     *
     * @return the time at which we began publishing the stream
     */
    public long getPublishStartTime() {
        // if the stream hasnt been created, we'll return 0
        if (stream != null) {
            // if the stream is present grab its creation time
            publishStartTime = stream.getCreationTime();
        }
        // Refreshed from the stream while it exists. After stop the last known value is returned,
        // or 0 if the stream was never started.
        return publishStartTime;
    }

    /**
     * Send/Receive H.264 video codec info
     */
    public void addH264Video() {
        // report to the stream codec that we have an h264 source
        StreamCodecInfo codecInfo = (StreamCodecInfo) stream.getCodecInfo();
        // Requires a started stream. An existing AVCVideo codec is left in place rather than
        // replaced; likewise for AAC below.
        if (!codecInfo.hasVideo()) {
            codecInfo.setHasVideo(true);
        }
        if (!(codecInfo.getVideoCodec() instanceof org.red5.codec.AVCVideo)) {
            codecInfo.setVideoCodec(new org.red5.codec.AVCVideo());
        }
    }

    /**
     * Send/Receive AAC Codec info
     */
    public void addAACAudio() {
        // report to the stream codec that we have an aac source
        StreamCodecInfo codecInfo = (StreamCodecInfo) stream.getCodecInfo();
        if (!codecInfo.hasAudio()) {
            codecInfo.setHasAudio(true);
        }
        if (!(codecInfo.getAudioCodec() instanceof org.red5.codec.AACAudio)) {
            codecInfo.setAudioCodec(new org.red5.codec.AACAudio());
        }
    }

    /**
     * Send/Receive MP3 Codec info
     */
    public void addMp3Audio() {
        // report to the stream codec that we have an mp3 source
        StreamCodecInfo codecInfo = (StreamCodecInfo) stream.getCodecInfo();

        // Unlike AAC and H.264, the MP3 codec is replaced on every call.
        codecInfo.setHasAudio(true);
        codecInfo.setAudioCodec(new org.red5.codec.MP3Audio());
    }

    /**
     * Send/Receive Speex Codec info
     */
    public void addSpeexAudio() {
        // report to the stream codec that we have an speex source
        StreamCodecInfo codecInfo = (StreamCodecInfo) stream.getCodecInfo();

        // As with MP3, the Speex codec is replaced on every call.
        codecInfo.setHasAudio(true);
        codecInfo.setAudioCodec(new org.red5.codec.SpeexAudio());
    }

    /**
     * @param sg the sdpGetter to set
     */
    public void setSdpGetter(RemoteSDPGetter sg) {
        sdpGetter = sg;
    }

}
