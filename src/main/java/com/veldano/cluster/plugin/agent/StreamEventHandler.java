/*
 * Logs, at debug level, the status code of each stream event that a remote cluster proxy receives.
 */
package com.veldano.cluster.plugin.agent;

import org.red5.client.net.rtmp.INetStreamEventHandler;
import org.red5.io.utils.ObjectMap;
import org.red5.server.net.rtmp.event.Notify;

class StreamEventHandler implements INetStreamEventHandler {
  final RemoteClusterProxy proxy;

  StreamEventHandler(RemoteClusterProxy proxy) {
    this.proxy = proxy;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onStreamEvent(Notify notify) {
    // The first call argument is taken to be a map with a code entry; the code is only logged.
    ObjectMap<String, Object> map = (ObjectMap<String, Object>) notify.getCall().getArguments()[0];
    String code = (String) map.get("code");
    proxy.log.debug("<:{}", code);
  }
}
