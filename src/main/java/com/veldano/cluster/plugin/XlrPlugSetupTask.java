/*
 * Links a stream's local intercom Monitor to a remote host through an XLRPlug. When run, it
 * derives the session id from the scope's context path and stream name and looks up the Monitor
 * registered under that id. It then opens a plug to host on port 1954, handshakes with the
 * configured digest password, selects the session context and adds the plug to the monitor. When
 * no monitor is registered it only logs an error.
 */
package com.veldano.cluster.plugin;

import com.veldano.cluster.plugin.intercom.Monitor;
import com.veldano.cluster.plugin.intercom.XLRPlug;
import com.veldano.cluster.streams.Provision;

import org.red5.server.api.scope.IScope;

class XlrPlugSetupTask implements Runnable {
    final IScope scope;
    final String streamName;
    final String host;
    final ClusterPlugin ownerPlugin;

    XlrPlugSetupTask(ClusterPlugin ownerPlugin, IScope scope, String streamName, String host) {
        this.ownerPlugin = ownerPlugin;
        this.scope = scope;
        this.streamName = streamName;
        this.host = host;
    }

    public void run() {
        ClusterPlugin.logger.info("executing up xlr plug..");
        // These are the same inputs ClusterSideStream.onAttach passes to makeGuid for its Monitor,
        // so the id matches that stream's session.
        String session = Provision.makeGuid(this.scope.getContextPath(), this.streamName);
        Monitor monitor = Monitor.Sessions.get(session);
        if (monitor != null) {
            ClusterPlugin.logger.info("setting up xlr plug..");
            XLRPlug plug = new XLRPlug();
            plug.open(this.host, 1954);

            try {
                // A failed handshake is only logged; findContext and addXLRPlug still run on the
                // plug.
                plug.handshake(this.ownerPlugin.configuration.getDigestPassword());
            } catch (Exception e) {
                ClusterPlugin.logger.warn("Exception getting digest password", e);
            }

            plug.findContext(session);
            monitor.addXLRPlug(plug);
        } else {
            ClusterPlugin.logger.error("cannot locate local monitor. {}  for  {} ", session, this.host);
        }

    }
}
