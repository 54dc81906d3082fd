package com.veldano.cluster.plugin.agent;

import org.red5.server.net.rtmp.event.Ping;

class DelayedSubscribe implements Runnable {
    final SubscribeCallback callback;

    DelayedSubscribe(SubscribeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Runs as a task submitted through ClusterPlugin, so the 250 ms wait stays off the
        // callback thread; an interrupt skips both ping and play.
        try {
            callback.context.factory.restreamer.connected = true;
            // sleep 250 ms
            Thread.sleep(250);
            // we pass the stream id we got from "createStream"
            callback.context.client.getConnection().ping(new Ping(Ping.CLIENT_BUFFER, callback.context.factory.restreamer.streamId, 0));
            // now play
            callback.context.factory.restreamer.playStream(callback.context.client, callback.context.factory.restreamer.playName);
        } catch (InterruptedException e) {
            ClusterRestreamer.logger.warn("Exception while waiting to subscribe", e);
        }
    }
}
