/*
 * Tells a LinkStateListener that an edge connection closed, passing the connection's public IP as
 * read when the task runs, not when it is built.
 */
package com.veldano.cluster.plugin;

import com.veldano.cluster.LinkStateListener;
import com.veldano.cluster.plugin.agent.ClusterConnection;

final class EdgeCloseTask implements Runnable {
    final LinkStateListener listener;
    final ClusterConnection connection;

    EdgeCloseTask(LinkStateListener listener, ClusterConnection connection) {
        this.listener = listener;
        this.connection = connection;
    }

    public void run() {
        this.listener.edgeClose(this.connection.getPublicIp());
    }
}
