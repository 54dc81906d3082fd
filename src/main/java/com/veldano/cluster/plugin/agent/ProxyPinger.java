/*
 * Health check for a remote cluster proxy. While the connection is open, it pings the proxy, or if
 * nothing has been read for over ten seconds it reports a stream proxy error, disconnects, and
 * notifies every link listener on separate tasks. A missing or closed connection only logs a
 * warning.
 */
package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.LinkStateListener;
import com.veldano.cluster.plugin.ClusterPlugin;

class ProxyPinger implements Runnable {
  final RemoteClusterProxy proxy;

  ProxyPinger(RemoteClusterProxy proxy) {
    this.proxy = proxy;
  }

  @Override
  public void run() {
    // A run after the proxy's ping future has completed fails with a runtime exception instead of
    // checking the link.
    if (proxy.pingFuture != null && proxy.pingFuture.isDone()) {
      throw new RuntimeException("pingFuture task already done");
    }

    long now = System.currentTimeMillis();
    if (proxy.rtmpClient.getConnection() != null && !proxy.rtmpClient.getConnection().isClosed()) {
      long lastReadTime = proxy.rtmpClient.getConnection().getIoSession().getLastReadTime();
      long lastReadDelta = now - lastReadTime;
      // Example: last read at 1000 ms and now at 12000 ms gives 11000, which exceeds 10000 and
      // forces the disconnect; a delta of exactly 10000 still pings.
      if (lastReadDelta > 10000L) {
        proxy.log.error("proxy unresponsive {}", lastReadDelta);
        proxy.agent.streamProxyError(proxy.host, proxy.port, null, null);

        // force disconnection
        proxy.rtmpClient.disconnect();

        for (LinkStateListener linkListener : LinkStateListener.linkListeners) {
          ClusterPlugin.submit(new LinkListenerNotifier(this, linkListener));
        }
      } else {
        proxy.log.trace("do ping");
        proxy.rtmpClient.getConnection().ping();
      }
    } else {
      proxy.log.warn("pinger waiting for reconnection");
    }

  }
}
