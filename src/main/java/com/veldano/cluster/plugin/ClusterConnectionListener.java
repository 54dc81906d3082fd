/*
 * Admits cluster child nodes from incoming connections and keeps a shared connection count. On
 * connect it reads the connect parameters and rejects any connection at scope depth below 1 that
 * brings neither a password nor a restreamer or checker tag. When the password matches the
 * configuration hash, it registers the connection as a child through ClusterNode.createChild. The
 * rest runs on the plugin executor: it acknowledges the child, replays each stream in
 * ClusterPlugin.streams as a streamStart call while holding the ClusterNode.children lock, then
 * populates shared objects for the child's address. On disconnect it decrements the count and lets
 * ClusterNode.checkAndRemove drop the connection.
 */
package com.veldano.cluster.plugin;

import com.veldano.cluster.ClusterAgent;
import com.veldano.cluster.plugin.agent.ClusterConnection;
import com.veldano.cluster.plugin.agent.ClusteredSharedObjectService;
import com.veldano.cluster.streams.Provision;
import com.veldano.io.cycle.CrtcEvent;
import com.veldano.override.internal.ProvisionResolverService;

import java.util.Iterator;
import java.util.Map;

import org.red5.server.api.IConnection;
import org.red5.server.api.listeners.IConnectionListener;
import org.red5.server.api.service.ServiceUtils;
import org.red5.server.exception.ClientRejectedException;

class ClusterConnectionListener implements IConnectionListener {
    final ClusterAgent clusterAgent;
    final ClusterPlugin ownerPlugin;

    ClusterConnectionListener(ClusterPlugin ownerPlugin, ClusterAgent clusterAgent) {
        this.ownerPlugin = ownerPlugin;
        this.clusterAgent = clusterAgent;
    }

    public void notifyConnected(IConnection conn) {
        // The counter goes up on every call, including early returns and rejections, and
        // notifyDisconnected lowers it, so it counts connect events rather than admitted children.
        ClusterPlugin.idCounter.incrementAndGet();
        ClusterPlugin.logger.debug("Notify Connected {}", ClusterPlugin.idCounter.get());
        String localId = null;
        // This fallback is never passed to matchHash, because the hash check only runs when a
        // clusterPass parameter was present.
        String clusterPass = String.format("1234567saddfga9y7r%d", System.currentTimeMillis());
        String publicIp = "0.0.0.0";
        int publicPort = 1935;
        boolean isPrivateInstance = false;
        // Without a configuration no password can be checked, so the connection is neither made a
        // child nor rejected.
        if (this.ownerPlugin.configuration == null) {
            return;
        }

        boolean checkAuth = false;
        boolean hasPassword = false;
        boolean hasRestreamTag = false;
        if (conn.getScope() == null) {
            return;
        }

        // Only connections whose scope depth is below 1 must authenticate; deeper scopes pass
        // without a password or tag.
        if (conn.getScope().getDepth() < 1) {
            checkAuth = true;
        }
        if (checkAuth && conn.getConnectParams() == null) {
            conn.close();
            throw new ClientRejectedException();
        }

        // Each recognised key overwrites a default or is copied into a connection attribute;
        // unknown keys are ignored.
        Iterator<String> i = conn.getConnectParams().keySet().iterator();

        while (i.hasNext()) {
            String cparam = i.next();
            ClusterPlugin.logger.trace("  {} {} ", cparam,
                    "clusterPass".equals(cparam) ? "****" : conn.getConnectParams().get(cparam));
            if ("clusterPass".equals(cparam)) {
                clusterPass = conn.getConnectParams().get(cparam).toString();
                hasPassword = true;
            } else if ("publicIp".equals(cparam)) {
                publicIp = conn.getConnectParams().get(cparam).toString();
            } else if ("publicPort".equals(cparam)) {
                // AMF numbers usually arrive as Double, so 1936.0 becomes 1936. A string such as
                // "1936" is parsed, and non-numeric text throws NumberFormatException out of this
                // method.
                Object port = conn.getConnectParams().get(cparam);
                if (port instanceof Double) {
                    publicPort = ((Double) port).intValue();
                } else if (port instanceof Integer) {
                    publicPort = (Integer) port;
                } else {
                    publicPort = Integer.valueOf(port.toString());
                }
            } else if ("privateInstance".equals(cparam)) {
                // Boolean.valueOf yields true only for "true" in any case; any other text means a
                // public instance.
                isPrivateInstance = Boolean.valueOf(conn.getConnectParams().get(cparam).toString());
            } else if ("cluster-restreamer-name".equals(cparam)) {
                // The restreamer name and the streammanager-checker key both count as a tag that
                // lets an unauthenticated top-level connection through; the context key alone does
                // not.
                hasRestreamTag = true;
                conn.setAttribute("cluster-restreamer-name", conn.getConnectParams().get(cparam).toString());
            } else if ("cluster-restreamer-context".equals(cparam)) {
                conn.setAttribute("cluster-restreamer-context", conn.getConnectParams().get(cparam).toString());
            } else if ("streammanager-checker".equals(cparam)) {
                hasRestreamTag = true;
                conn.setAttribute("streammanager-checker", conn.getConnectParams().get(cparam).toString());
            } else if ("localId".equals(cparam)) {
                conn.setAttribute("localId", conn.getConnectParams().get(cparam).toString());
                localId = conn.getConnectParams().get(cparam).toString();
            }
        }

        // This final copy of publicIp lets the executor lambda log it.
        final String notifyHost = publicIp;

        // A depth-0 connection sending only publicIp and publicPort ends here, closed and
        // rejected.
        if (checkAuth && !hasPassword && !hasRestreamTag) {
            conn.close();
            throw new ClientRejectedException();
        } else {
            // The value is trimmed before hashing, so " secret " is checked as "secret".
            if (hasPassword && this.ownerPlugin.configuration.matchHash(clusterPass.trim())) {
                CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterPlugin, Child node connecting host:{}  id: {}",
                        conn.getRemoteAddress(), localId);
                // The address is publicIp and publicPort joined by a colon. It is stored on the
                // connection and later keys populateRemoteNode.
                String address = String.format("%s:%d", publicIp, publicPort);
                conn.setAttribute("clusterChild", address);
                ClusterConnection child = ClusterNode.createChild(conn);
                child.setPublicIp(publicIp);
                child.setPublicPort(publicPort);
                child.setAgent(this.clusterAgent);
                child.setPrivateInstance(isPrivateInstance);
                child.setChildId(localId);
                // This holds localId, which stays null when the child sent none; it is used only
                // in the log line.
                final String childAddress = localId;
                // The ack, pauses and replay run on the executor, so notifyConnected returns
                // without waiting for them.
                ownerPlugin.executor.submit(() -> {
                    ClusterPlugin.logger.info("Acknowledge child {} {}", childAddress, address);
                    // The ack carries this node's own local id to the child.
                    ServiceUtils.invokeOnConnection(conn, "cluster.clusterAck",
                            new Object[]{ownerPlugin.getLocalId()});
                    try {
                        // There is a 100 ms pause between ack and replay. An interrupt is only
                        // logged and the replay still runs.
                        Thread.sleep(100l);
                        ClusterPlugin.logger.info("Notify child {} of existing streams", notifyHost);
                    } catch (InterruptedException e) {
                        ClusterPlugin.logger.warn("Exception", e);
                    }

                    // Holds the children lock during the replay. StreamStartBroadcastTask's
                    // broadcast therefore waits until the new child has heard about every existing
                    // stream.
                    synchronized (ClusterNode.children) {
                        Iterator<Map.Entry<String, ClusterSideStream>> childrenIt = ClusterPlugin.streams.entrySet().iterator();
                        while (childrenIt.hasNext()) {
                            try {
                                Map.Entry<String, ClusterSideStream> entry = childrenIt.next();
                                ClusterPlugin.logger
                                        .info("Notify {}  {}", entry.getValue().getContextPath(),
                                                entry.getValue().getStream());
                                String serializedProvision = null;
                                // A provision is attached only when the resolver service exists
                                // and resolves one for this stream. Otherwise the three-argument
                                // form of streamStart is sent.
                                if (null != ProvisionResolverService.INSTANCE) {
                                    Provision prov = ProvisionResolverService.INSTANCE
                                            .resolveProvision(entry.getValue().getContextPath(),
                                                    entry.getValue().getStream());
                                    if (null != prov) {
                                        serializedProvision = prov.toJson();

                                    }
                                }

                                if (null != serializedProvision) {
                                    // The boolean result is only logged; a failed call is not
                                    // retried.
                                    if (ServiceUtils.invokeOnConnection(conn, "cluster.streamStart",
                                            new Object[]{entry.getValue().getContextPath(),
                                                    entry.getValue().getStream(),
                                                    new Object[]{"stream already in proress"}, serializedProvision})) {
                                        ClusterPlugin.logger.info("Did notify with provision");
                                    } else {
                                        ClusterPlugin.logger.info("Notify false");
                                    }
                                } else {
                                    if (ServiceUtils.invokeOnConnection(conn, "cluster.streamStart",
                                            new Object[]{entry.getValue().getContextPath(),
                                                    entry.getValue().getStream(),
                                                    new Object[]{"stream already in proress"}})) {
                                        ClusterPlugin.logger.info("Did notify");
                                    } else {
                                        ClusterPlugin.logger.info("Notify false");
                                    }
                                }
                                try {
                                    // The 10 ms gap is spent inside the lock, so replaying 50
                                    // streams holds ClusterNode.children for at least half a
                                    // second.
                                    Thread.sleep(10l);
                                } catch (InterruptedException e) {

                                }
                            } catch (Exception e) {
                                // a failing stream notification must not stop the others
                                ClusterPlugin.logger.warn("Exception notifying child of a stream", e);
                            }
                        }
                    }
                    ClusterPlugin.logger.info("Notifications done");
                    // This runs after the lock is released and after every stream has been
                    // offered.
                    ClusteredSharedObjectService.singleton.populateRemoteNode(address);
                });

            } else {
                // A wrong password is logged. Without a tag such a connection below depth 1 is
                // closed and rejected; it is never made a child.
                if (hasPassword) {
                    CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterPlugin, child password did not match: {}",
                            conn.getRemoteAddress());
                }
                if (checkAuth && !hasRestreamTag) {
                    conn.close();
                    throw new ClientRejectedException();
                }
            }
        }
    }

    public void notifyDisconnected(IConnection conn) {
        // This pairs with the increment in notifyConnected.
        ClusterPlugin.idCounter.decrementAndGet();
        if (ClusterPlugin.logger.isDebugEnabled()) {
            ClusterPlugin.logger.debug("Notify disconnected {}", conn.getAttribute("streamName"));
            if (ClusterPlugin.logger.isTraceEnabled()) {
                // The attribute dump is built only when trace logging is on, which sits inside the
                // debug check.
                StringBuilder sb = new StringBuilder();
                Iterator<String> keyIt = conn.getAttributeNames().iterator();

                while (keyIt.hasNext()) {
                    String key = keyIt.next();
                    sb.append(key);
                    sb.append(':');
                    sb.append(conn.getAttribute(key));
                    sb.append('\n');
                }

                ClusterPlugin.logger.trace("Disconnected stream attributes: {}", sb.toString());
            }
        }

        // ClusterNode.checkAndRemove gets every disconnecting connection, child or not.
        ClusterNode.checkAndRemove(conn);
    }
}
