/*
 * Runnable that opens a ProStream through ConnectorShell.Connect2 in the side stream's scope, keys
 * it by the provision's stream name, then starts it and begins publishing.
 */
package com.veldano.cluster.plugin.mbr;

import com.veldano.cluster.streams.Provision;
import com.veldano.override.ProStream;
import com.veldano.restreamer.ConnectorShell;

/**
 * Connects a stream for the given provision and starts publishing it.
 */
class StreamConnectTask implements Runnable {

    final MIRVSideStream stream;
    final Provision provision;

    StreamConnectTask(MIRVSideStream stream, Provision provision) {
        this.stream = stream;
        this.provision = provision;
    }

    @Override
    public void run() {
        // connect the proxy
        ProStream ps = ConnectorShell.Connect2(stream.stream.getScope(), provision.getStreamName());
        // Stored before start, so the map keeps the stream even if starting throws.
        stream.streams.put(provision.getStreamName(), ps);
        ps.start();
        ps.startPublishing();
    }

}
