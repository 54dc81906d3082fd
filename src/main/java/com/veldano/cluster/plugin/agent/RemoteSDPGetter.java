package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.error.ClusterNodeNotFoundException;
import com.veldano.cluster.plugin.ClusterPlugin;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * Provides a loop to retrieve the SDP of a parent.
 */
public class RemoteSDPGetter implements Runnable {

    private static Logger log = Red5LoggerFactory.getLogger(RemoteSDPGetter.class);

    ClusterRestreamer restreamer;
    String appName;
    String streamName;
    ClusterPlugin plugin;
    String host;
    int port;

    private volatile boolean cancelled;

    public RemoteSDPGetter(ClusterRestreamer restreamer, ClusterPlugin plugin, String host, int port, String appName, String streamName) {
        this.restreamer = restreamer;
        this.plugin = plugin;
        this.host = host;
        this.port = port;
        this.appName = appName;
        this.streamName = streamName;
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Loops and receives a remote SDP.
     */
    @Override
    public void run() {
        // initial delay prior to polling
        try {
            // Waits 5 s before the first request. An interrupt here ends the getter without
            // polling.
            Thread.sleep(5000);
        } catch (InterruptedException e1) {
            return;
        }
        final String remoteId = String.format("%s:%d", host, port);
        do {
            // Checked before each request, so cancel() or a halted restreamer stops polling within
            // one 10 s interval.
            if (cancelled || restreamer.isHalted()) {
                log.debug("sdp agent exit.");
                break;
            }
            // get remote SDP while we're running
            try {
                // The request is asynchronous; any reply is handled by SdpResultReceiver, not
                // here.
                plugin.sendMessageToParent("cluster.getSDP", new Object[] {appName, streamName}, remoteId, new SdpResultReceiver(this));
            } catch (ClusterNodeNotFoundException ednf) {
                // if we have no remote node to work with, stop
                cancelled = true;
                // With no parent node left, the restreamer is stopped and the loop exits after the
                // current sleep.
                restreamer.stop();
            }
            // sleep for 10 seconds
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                break;
            }
        } while (!cancelled);
        log.debug("remote sdp state monitor exit");
    }

}
