package com.veldano.cluster.plugin.agent;

import org.red5.io.utils.ObjectMap;
import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;

class ProxyConnectResultCallback implements IPendingServiceCallback {
  final RemoteClusterProxy proxy;

  ProxyConnectResultCallback(RemoteClusterProxy proxy) {
    this.proxy = proxy;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void resultReceived(IPendingServiceCall call) {
    // Skips reading the service and method names when debug is off.
    if (proxy.log.isDebugEnabled()) {
      String service = call.getServiceName();
      if (service != null) {
        proxy.log.debug("Result received: {}.{}", service, call.getServiceMethodName());
      } else {
        proxy.log.debug("Result received: {}", call.getServiceMethodName());
      }
    }

    //get the status message
    ObjectMap<String, Object> result = (ObjectMap<String, Object>) call.getResult();
    // The unchecked cast throws ClassCastException on a non-map result; a null result skips the
    // code lookup.
    if (result != null) {
      String code = (String) result.get("code");
      proxy.log.debug(code);
      if ("NetConnection.Connect.Rejected".equals(code)) {
      } else if ("NetConnection.Connect.Success".equals(code)) {
      } else if ("NetConnection.Connect.Failed".equals(code)) {
      } else if ("NetConnection.Connect.Closed".equals(code)) {
      }
    }
  }
}
