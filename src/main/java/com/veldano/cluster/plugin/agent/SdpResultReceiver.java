/*
 * Takes the reply to a remote SDP request and either caches the SDP or stops the stream.
 */
package com.veldano.cluster.plugin.agent;

import org.red5.server.api.service.IPendingServiceCall;

class SdpResultReceiver implements CallReceiver {
  final RemoteSDPGetter getter;

  SdpResultReceiver(RemoteSDPGetter getter) {
    this.getter = getter;
  }

  @Override
  public void results(IPendingServiceCall call) {
    // A null result cancels the getter and reports the stream stopped; otherwise the String result
    // is cached per app and stream and also given to an attached restreamer.
    if (call.getResult() == null) {
      getter.cancel();
      getter.plugin.streamStop(getter.host, getter.port, getter.appName, getter.streamName);
    } else {
      getter.plugin.cacheSDP(getter.appName, getter.streamName, (String) call.getResult());
      if (getter.restreamer != null) {
        getter.restreamer.setSDP((String) call.getResult());
      }
    }
  }

}
