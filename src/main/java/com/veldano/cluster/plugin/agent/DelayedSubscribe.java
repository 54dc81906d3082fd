/*
 * Runs as a background task once createStream has returned. It marks the restreamer connected and
 * waits 250 ms. It then sends a client buffer ping that carries the stored stream id, and asks the
 * restreamer to play its play name through the same client.
 */
package com.veldano.cluster.plugin.agent;

import org.red5.server.net.rtmp.event.Ping;

class DelayedSubscribe implements Runnable {
    final SubscribeCallback callback;

    DelayedSubscribe(SubscribeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // The flag is set before the wait, so it already reads true while the ping and play
            // are still pending.
            callback.connectCallback.factory.restreamer.connected = true;
            // sleep 250 ms
            Thread.sleep(250);
            // we pass the stream id we got from "createStream"
            callback.connectCallback.client.getConnection().ping(new Ping(Ping.CLIENT_BUFFER, callback.connectCallback.factory.restreamer.streamId, 0));
            // now play
            callback.connectCallback.factory.restreamer.playStream(callback.connectCallback.client, callback.connectCallback.factory.restreamer.playName);
        } catch (InterruptedException e) {
            // An interrupt during the sleep skips both the ping and the play.
            ClusterRestreamer.logger.warn("Exception while waiting to subscribe", e);
        }
    }
}
