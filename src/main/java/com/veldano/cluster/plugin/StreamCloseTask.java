/*
 * Settles a closed stream when run. It asks ClusterNode whether the node at publicIp and
 * publicPort still lists the stream under contextPath. Only if it does is ClusterNode.stopStream
 * called; otherwise it just logs that the stream is disposed.
 */
package com.veldano.cluster.plugin;

final class StreamCloseTask implements Runnable {
    final String publicIp;
    final int publicPort;
    final String contextPath;
    final String streamName;

    StreamCloseTask(String publicIp, int publicPort, String contextPath, String streamName) {
        this.publicIp = publicIp;
        this.publicPort = publicPort;
        this.contextPath = contextPath;
        this.streamName = streamName;
    }

    public void run() {
        if (!ClusterNode.hasStream(this.publicIp, this.publicPort, this.contextPath, this.streamName)) {
            ClusterNode.logger.info("Stream disposed and closed");
        } else {
            ClusterNode.logger.info("Stream closed, but still listed");
            ClusterNode.stopStream(this.publicIp, this.publicPort, this.contextPath, this.streamName);
        }

    }
}
