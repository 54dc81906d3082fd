/*
 * Tells one LinkStateListener that the origin at the pinger's proxy host has closed; ProxyPinger
 * submits one of these per listener, so each call runs as its own task.
 */
package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.LinkStateListener;

class LinkListenerNotifier implements Runnable {
    final ProxyPinger pinger;
    final LinkStateListener listener;

    LinkListenerNotifier(ProxyPinger pinger, LinkStateListener listener) {
        this.pinger = pinger;
        this.listener = listener;   
    }

    @Override
    public void run() {
       listener.originClose(pinger.proxy.host);
    }

}
