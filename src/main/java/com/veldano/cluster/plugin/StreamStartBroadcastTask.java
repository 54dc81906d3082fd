package com.veldano.cluster.plugin;

import com.veldano.cluster.plugin.agent.ClusterConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sends the stream start to every child and drops each child whose send returns false.
 */
class StreamStartBroadcastTask implements Runnable {
    final String contextPath;
    final String streamName;
    final Object[] params;
    final String provisionJson;
    final ClusterPlugin ownerPlugin;

    StreamStartBroadcastTask(ClusterPlugin ownerPlugin, String contextPath, String streamName, Object[] params,
                            String provisionJson) {
        this.ownerPlugin = ownerPlugin;
        this.contextPath = contextPath;
        this.streamName = streamName;
        this.params = params;
        this.provisionJson = provisionJson;
    }

    public void run() {
        List<ClusterConnection> toRemove = new ArrayList<ClusterConnection>();
        // Holding the children lock keeps this broadcast from overlapping a new child's stream
        // replay.
        synchronized (ClusterNode.children) {
            Iterator<ClusterConnection> childIt = ClusterNode.children.iterator();

            while (childIt.hasNext()) {
                ClusterConnection conn = childIt.next();
                if (!this.ownerPlugin
                        .sendStreamStart(conn.conn, this.contextPath, this.streamName, this.params, this.provisionJson)) {
                    toRemove.add(conn);
                }
            }

            // Failed children are gathered during the loop and removed in one step afterwards,
            // still under the lock.
            if (toRemove.size() > 0) {
                ClusterNode.children.removeAll(toRemove);
            }

        }
    }
}
