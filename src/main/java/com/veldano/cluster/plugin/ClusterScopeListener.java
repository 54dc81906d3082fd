/*
 * Attaches the cluster plugin to each application scope as it is created and detaches it when the
 * scope is removed. For an APPLICATION scope with a handler, it adds the owner's appMonitor as a
 * listener and registers securityPlugin for publish, playback and shared-object checks.
 * notifyScopeRemoved undoes the same four steps, and other scope types are ignored.
 */
package com.veldano.cluster.plugin;

import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;

class ClusterScopeListener implements IScopeListener {
    final ClusterPlugin securityPlugin;
    final ClusterPlugin ownerPlugin;

    ClusterScopeListener(ClusterPlugin ownerPlugin, ClusterPlugin securityPlugin) {
        this.ownerPlugin = ownerPlugin;
        this.securityPlugin = securityPlugin;
    }

    public void notifyScopeCreated(IScope scope) {
        if (scope.getType() == ScopeType.APPLICATION) {
            ClusterPlugin.logger.info("Adding clustered scope: {}", scope.getName());
            // The cast expects a MultiThreadedApplicationAdapter; any other handler type throws
            // ClassCastException here.
            MultiThreadedApplicationAdapter appAdapter = (MultiThreadedApplicationAdapter) scope.getHandler();
            if (appAdapter != null) {
                ClusterPlugin.logger.info("Registered {}", appAdapter.getClass());
                appAdapter.addListener(this.ownerPlugin.appMonitor);
                appAdapter.registerStreamPublishSecurity(this.securityPlugin);
                appAdapter.registerStreamPlaybackSecurity(this.securityPlugin);
                appAdapter.registerSharedObjectSecurity(this.securityPlugin);
            }
        }

    }

    public void notifyScopeRemoved(IScope scope) {
        if (scope.getType() == ScopeType.APPLICATION) {
            ClusterPlugin.logger.info("Removing clustered scope: {}", scope.getName());
            MultiThreadedApplicationAdapter appAdapter = (MultiThreadedApplicationAdapter) scope.getHandler();
            if (appAdapter != null) {
                // Removal uses the current appMonitor and securityPlugin values, so they must be
                // the same objects registered at creation for the detach to take effect.
                appAdapter.removeListener(this.ownerPlugin.appMonitor);
                appAdapter.unregisterStreamPublishSecurity(this.securityPlugin);
                appAdapter.unregisterStreamPlaybackSecurity(this.securityPlugin);
                appAdapter.unregisterSharedObjectSecurity(this.securityPlugin);
            }
        }

    }
}
