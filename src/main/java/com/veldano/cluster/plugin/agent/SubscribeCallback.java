/*
 * Handles replies while subscribing to a remote stream. A numeric createStream reply becomes the
 * restreamer's stream id and starts a DelayedSubscribe task. An FCSubscribe reply pings and plays
 * at once using the stored id. Replies to other methods are only logged.
 */
package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.plugin.ClusterPlugin;

import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.net.rtmp.event.Ping;

/**
 * Subscribe callback 
 */
class SubscribeCallback implements IPendingServiceCallback {
    final ConnectResultCallback connectCallback;
    
    SubscribeCallback(ConnectResultCallback connectCallback) {
        this.connectCallback = connectCallback;
    }
    
    @Override
    public void resultReceived(IPendingServiceCall call) {
        ClusterRestreamer.logger.debug("{} {}", call.getServiceMethodName(), call.getResult());
        if (call.getServiceMethodName().equals("createStream")) {
            // A non-numeric createStream result leaves the stream id unchanged and starts no
            // subscription.
            if (call.getResult() instanceof Number) {
                connectCallback.factory.restreamer.streamId = (Number) call.getResult();
                ClusterRestreamer.logger.debug("Subscribing: {}", connectCallback.factory.restreamer.streamId);
                // ping and play after a short delay
                ClusterPlugin.submit(new DelayedSubscribe(this));
            }
        } else if (call.getServiceMethodName().equals("FCSubscribe")) {
            // send the ping before starting play
            connectCallback.client.getConnection().ping(new Ping(Ping.CLIENT_BUFFER, connectCallback.factory.restreamer.streamId, 0));
            // starts play
            connectCallback.factory.restreamer.playStream(connectCallback.client, connectCallback.factory.restreamer.playName);
            // Here connected is set after play is requested, whereas DelayedSubscribe sets it
            // before its wait.
            connectCallback.factory.restreamer.connected = true;
        }
    }
    
}
