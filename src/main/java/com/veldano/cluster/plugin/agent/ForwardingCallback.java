/*
 * Hands the result of a pending service call on to a CallReceiver; the proxy is only kept as a
 * field.
 */
package com.veldano.cluster.plugin.agent;

import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;

class ForwardingCallback implements IPendingServiceCallback {
  final CallReceiver receiver;
  final RemoteClusterProxy proxy;

  ForwardingCallback(RemoteClusterProxy proxy, CallReceiver receiver) {
    this.proxy = proxy;
    this.receiver = receiver;
  }

  @Override
  public void resultReceived(IPendingServiceCall call) {
    // With a null receiver the result is dropped without any other action.
    if (receiver != null)
      receiver.results(call);
  }
}
