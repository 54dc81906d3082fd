/*
 * Declares a one-method callback that receives an IPendingServiceCall to act on its results.
 */
package com.veldano.cluster.plugin.agent;

import org.red5.server.api.service.IPendingServiceCall;

public interface CallReceiver {
    void results(IPendingServiceCall call);
}
