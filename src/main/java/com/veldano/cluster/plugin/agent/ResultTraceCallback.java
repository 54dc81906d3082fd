/*
 * Logs the result of a pending service call at trace level on the proxy's logger, and does nothing
 * when the result is null.
 */
package com.veldano.cluster.plugin.agent;

import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;

class ResultTraceCallback implements IPendingServiceCallback {
  final RemoteClusterProxy proxy;

  ResultTraceCallback(RemoteClusterProxy proxy) {
    this.proxy = proxy;
  }

  @Override
  public void resultReceived(IPendingServiceCall call) {
    if (call.getResult() != null)
      proxy.log.trace("results returned {}", call.getResult());
  }
}
