/*
 * Handles exceptions from a remote cluster proxy's RTMP client by clearing the proxy's acked flag.
 */
package com.veldano.cluster.plugin.agent;

import org.red5.client.net.rtmp.ClientExceptionHandler;

class ProxyExceptionHandler implements ClientExceptionHandler {
  final RemoteClusterProxy proxy;

  ProxyExceptionHandler(RemoteClusterProxy proxy) {
    this.proxy = proxy;
  }

  @Override
  public void handleException(Throwable throwable) {
    proxy.acked.set(false);
    // The exception is logged at warn level, but only when debug logging is enabled.
    if (proxy.log.isDebugEnabled())
      proxy.log.warn("Exception", throwable);
  }
}
