/*
 * Holds this node's cluster state in static shared lists: parent links (Origin type) that this
 * node opens upward, child links (Edge type) for nodes that connected to it, and relays that pull
 * streams from remote hosts. Parents are created and removed while holding the parents list lock.
 * Children are attached to their IConnection as an attribute and are dropped when that connection
 * goes away. Stream methods normalise the context to have no leading slash and one trailing slash
 * before matching relays, so callers may pass either form. Many methods return null, 0 or true
 * while nodeId is still "undefined". A deactivated node refuses new parents and pulls.
 */
package com.veldano.cluster.plugin;

import com.veldano.cluster.ClusterConfiguration;
import com.veldano.cluster.LinkStateListener;
import com.veldano.cluster.plugin.agent.ClusterConnection;
import com.veldano.cluster.plugin.agent.ClusterConnection.Type;
import com.veldano.cluster.plugin.agent.ClusterRelay;
import com.veldano.cluster.plugin.agent.ClusterRestreamer;
import com.veldano.cluster.plugin.agent.RemoteClusterProxy;
import com.veldano.cluster.streams.Provision;
import com.veldano.cluster.streams.ProvisionIndex;
import com.veldano.io.cycle.CrtcEvent;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.override.internal.ProvisionResolverService;
import com.veldano.plugin.VeldaNoPlugin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IScope;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;

public class ClusterNode {

    static Logger logger = Red5LoggerFactory.getLogger(ClusterNode.class, "Cluster");
    /**
     * Index into the children snapshot that get() tries next. An index at or past the snapshot
     * size means it is this node's own turn, after which the index wraps to 0.
     */
    private static int roundRobinIndex = 0;

    private static ClusterLoadBalancer balancer;
    /**
     * Copy-on-write lists let the stream and round robin code iterate without locking while
     * entries are added or removed concurrently.
     */
    static List<ClusterConnection> children = new CopyOnWriteArrayList<ClusterConnection>();
    static List<ClusterConnection> parents = new CopyOnWriteArrayList<ClusterConnection>();
    static List<ClusterRelay> relays = new CopyOnWriteArrayList<ClusterRelay>();
    /**
     * While this is "undefined", createChild, createParent, pullStream, get() and the service
     * resolver all refuse to act.
     */
    static String nodeId = "undefined";

    /**
     * Toggled by activateThis and deactivateThis. While it is false, createParent and pullStream
     * return null.
     */
    private static boolean enabled = true;

    public enum ClusterConnectionState {
        None,          // there isn't a ClusterConnection yet
        Present,       // we have a ClusterConnection
        Connected      // the TCP link it open
    }

    /**
     * Only connections that createChild marked with the ClusterConnection attribute are treated as
     * departing child nodes.
     */
    public static void checkAndRemove (IConnection conn) {
        if (conn.hasAttribute("com.veldano.cluster.plugin.ClusterConnection")) {
            CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterNode, Child node disconnecting {}", conn.getRemoteAddress());
            removeChild(conn);
        }
    }

    /**
     * Create the client connection to parent
     */

    public static ClusterConnection createParent(String host, int port, String appName) {
        logger.info("Create parent: {}", nodeId);
        // A disabled node creates nothing; null also means this node's own public IP, no node id
        // or an existing parent.
        if (!enabled) return null;

        // A host equal to the configured public IP would make this node its own parent, so it is
        // refused.
        final ClusterConfiguration cfg = ClusterPlugin.getCluster().getConfiguration();
        if (cfg.getPublicIp().equals(host)) {
            logger.warn("Loop back. Ignoring host {}", host);
            return null;
        }

        if ("undefined".equals(nodeId)) {
            logger.info(nodeId);
            return null;
        }
        // Holding the lock makes the duplicate check and the add one step, so two concurrent calls
        // for the same host and port cannot both create a parent.
        synchronized (parents) {
            for (ClusterConnection parent : parents) {
                if (parent.getProxy().getHost().equals(host) && parent.getProxy().getPort() == port) {
                    // a connection to this parent already exists; it is left as it is
                    return null;
                }
            }

            // The Origin-type link gets its host, port and app set on its proxy before it becomes
            // visible in parents.
            ClusterConnection tr = new ClusterConnection(ClusterConnection.Type.Origin);
            tr.getProxy().setHost(host);
            tr.getProxy().setPort(port);
            tr.getProxy().setApp(appName);
            parents.add(tr);
            return tr;
        }
    }

    /**
     * Remove client proxy connection to parent
     *
     * @param ip
     * @param port
     */

    public static void removeParent (String ip, int port) {
        logger.info("remove parent {}   {} ",ip,port);
        synchronized (parents) {
            // Matches are collected during the loop and removed afterwards in a single removeAll.
            List<ClusterConnection> remove = new ArrayList<ClusterConnection>();

            // Streams pulled from this target are detached first. Any failure is swallowed so the
            // parent is still stopped and removed.
            try {
                stopStreams(ip, port);
            } catch (Exception ignore) {}

            for (ClusterConnection parent : parents) {
                // Here parents are matched on their public IP and port. disconnectParent matches
                // on the proxy host and port instead, and closes rather than stops.
                if (parent.getPublicIp().equals(ip) && parent.getPublicPort() == port) {
                    parent.stop();
                    remove.add(parent);
                }
            }
            if (remove.size() > 0) parents.removeAll(remove);
        }
    }

    /**
     * Same flow as removeParent, but a match is found by the proxy's host and port, and matching
     * parents are closed rather than stopped.
     */
    public static void disconnectParent (String ip, int port) {
        logger.info("remove parent {}   {} ",ip,port);
        synchronized (parents) {
            List<ClusterConnection> remove = new ArrayList<ClusterConnection>();

            try {
                stopStreams(ip, port);
            } catch (Exception ignore) {}

            for (ClusterConnection parent : parents) {
                RemoteClusterProxy proxy = parent.getProxy();
                if (proxy.getHost().equals(ip) && proxy.getPort() == port) {
                    parent.close();
                    remove.add(parent);
                }
            }
            if (remove.size() > 0) parents.removeAll(remove);
        }
    }

    /**
     * Invoke reset on the autoscale node.
     */
    public static void resetAutoscaleInfo() {
        // A configured balancer takes precedence. Otherwise, if the AutoScale plugin is
        // registered, its reset is called reflectively.
        if (balancer != null) {
            balancer.reset();
            logger.info("Cluster invoking 'reset' on autoscale node");
        } else {
            VeldaNoPlugin plugin = (VeldaNoPlugin)PluginRegistry.getPlugin("VeldaNo-AutoScale");
            if (plugin != null) {
                // invoke the reset method there
                try {
                    // Loading the class by name means no compile-time reference to it is needed.
                    // Each call creates a fresh instance and invokes its no-arg reset; any failure
                    // is logged and swallowed.
                    Class<?> clazz = Class.forName("com.veldano.clustering.autoscale.AutoScale");
                    Method method = clazz.getDeclaredMethod("reset");
                    Object obj = clazz.newInstance();
                    method.invoke(obj);
                    logger.info("Cluster invoking 'reset' on autoscale node");
                } catch (Exception e) {
                    logger.error("Error invoking method on autoscale plugin {}", e.getMessage());
                    if (logger.isDebugEnabled()) {
                        logger.warn("Exception", e);
                    }
                }
            }
        }
    }

    /**
     * Returns null if the node id is unset, and Non if the connection has no ClusterConnection
     * attribute or a null one. Otherwise it returns the stored type, for example Edge for
     * connections registered by createChild.
     */
    public static Type getConnectionType(IConnection conn) {
        if ("undefined".equals(nodeId)) return null;

        Type type = Type.Non;
        if (conn.hasAttribute("com.veldano.cluster.plugin.ClusterConnection")) {
            ClusterConnection cc = (ClusterConnection) conn.getAttribute("com.veldano.cluster.plugin.ClusterConnection");
            if (cc != null) {
                type = cc.type;
            }
        }
        return type;
    }

    /**
     * The ClusterConnection is stored under the attribute that checkAndRemove and removeChild look
     * for, and added to children so get() can pick it.
     */
    public static ClusterConnection createChild(IConnection conn) {
        if ("undefined".equals(nodeId)) return null;
        logger.info("create child");
        ClusterConnection c = new ClusterConnection(ClusterConnection.Type.Edge);
        c.conn = conn;
        conn.setAttribute("com.veldano.cluster.plugin.ClusterConnection", c);
        children.add(c);
        return c;
    }

    /**
     * Removes the attribute and, only if the link was still in children, submits one EdgeCloseTask
     * per link-state listener. A second call finds no attribute and returns null.
     */
    public static ClusterConnection removeChild(IConnection conn) {

        if (conn.hasAttribute("com.veldano.cluster.plugin.ClusterConnection")) {
            ClusterConnection cc = (ClusterConnection) conn.getAttribute("com.veldano.cluster.plugin.ClusterConnection");
            conn.removeAttribute("com.veldano.cluster.plugin.ClusterConnection");
            if (children.remove(cc)) {
                for (LinkStateListener listener: LinkStateListener.linkListeners) {
                    EdgeCloseTask task = new EdgeCloseTask(listener, cc);
                    ClusterPlugin.submit(task);
                }
            }
            return cc;
        }
        return null;
    }


    /**
     * Check for the state of the ClusterConnection object that connects
     * to the endpoint designated as parent to this cluster.
     */

    public static ClusterConnectionState getParentState(String host, int port) {
        ClusterConnectionState state = ClusterConnectionState.None;
        synchronized (parents) {
            for (ClusterConnection parent : parents) {
                // Matches on the parent's host and port; the first match decides the state.
                if (parent.getProxy().getHost().equals(host) && parent.getProxy().getPort() == port) {
                    // A matching parent whose proxy is connected reports Connected; a matching
                    // parent whose proxy is not connected reports Present.
                    if (parent.getProxy().isConnected()) {
                        state = ClusterConnectionState.Connected;
                        logger.warn("parent state is Connected and Acknowledged");
                    } else {
                        state = ClusterConnectionState.Present;
                        logger.warn("parent state is Connected");
                    }
                    return state;
                }
            }
        }
        logger.warn("parent state is void");
        return state;
    }

    /*
     * Set/assign the SDP on the appropriate ClusterRelay.
     */

    public static void setSDP(String context, String stream, SessionDescription sdp) {
        boolean found = false;
        // For example, "/live" becomes "live/" and "live" also becomes "live/", which is the form
        // relays are matched against.
        if (context.startsWith("/")) {
            context = context.substring(1);
        }
        if (!context.endsWith("/")) {
            context = context.concat("/");
        }
        // Every matching relay receives the SDP, not only the first. Whether one was found is only
        // logged when this node has parents.
        for (ClusterRelay cr : relays) {
            if (cr.isStream(context, stream)) {
                found = true;
                cr.setSDP(sdp);
            }
        }
        if (parents.size() > 0) {
            if (found) {
                logger.trace("set sdp to  {}   {} ", context, stream);
            } else {
                logger.trace("could not set sdp to {}  {} ", context, stream);
            }
        }
    }

    /**
     * Only re-enables creation. The relays and parents cleared by deactivateThis are not restored.
     */
    public static void activateThis() {
        logger.warn("activation");
        enabled = true;
    }

    public static void deactivateThis() {
        logger.warn("deactivation");
        enabled = false;

        // Each relay and parent is stopped or closed with errors ignored, so one failure does not
        // leave the rest running. Both lists are then emptied; children are left untouched.
        for (ClusterRelay cr : relays) {
            try {
                cr.stop();
            } catch (Exception ignore) {}
        }
        relays.clear();

        for (ClusterConnection parent : parents) {
            try {
                parent.close();
            } catch (Exception ignore) {}
        }
        parents.clear();
    }

    /**
     * When stream/client manager detects the disposition of a stream,
     * it attempts to "extinguish" it if it has that ability (SoD).
     */

    public static void extinguishStream(IScope scope, String name) {
        logger.debug("Check if we need to extinguish stream: {} total streams: {}", name, relays.size());

        // This only logs; with no relays the loop below simply finds nothing.
        if (relays.size() == 0) {
            logger.debug("no current restreamers");
        }

        String context = scope.getContextPath();
        if (context.startsWith("/")) {
            context = context.substring(1);
        }
        if (!context.endsWith("/")) {
            context = context.concat("/");
        }

        boolean found = false;
        for (ClusterRelay cr : relays) {
            logger.debug("Checking {} {}", cr.logInfo(), cr.countLinks());
            if (cr.isStream(context, name)) {
                found = true;
                // An on-demand relay that has finished starting is extinguished. A relay still
                // starting makes the method return at once, so later relays are not checked. For
                // example, a remaining value of 2500 is logged as 2.5 seconds.
                if (cr.isActiveOnDemand() && !cr.startingUp()) {
                    cr.extinguish();
                } else if (cr.startingUp()) {
                    logger.debug("Stream on demand start up. remaining seconds: {}", (cr.getStartUpRemaining() / 1000.00d));
                    return;
                }
            }
        }

        if (parents.size() > 0 && !found) {
            logger.debug("No relay to extinguish");
        }
    }

    public static void igniteStream(IScope scope, String name) {
        logger.debug("Stream check/requested. Check for stream on demand activation");
        String context = scope.getContextPath();
        if (context.startsWith("/")) {
            context = context.substring(1);
        }
        if (!context.endsWith("/")) {
            context = context.concat("/");
        }

        List<Provision> options = null;
        // only the first provider is consulted
        Iterator<ProvisionIndex> providers = ProvisionResolverService.providers.iterator();
        if (providers.hasNext()) {
            // The resolved provision's guid is used to fetch every provision sharing it, which
            // forms the group checked below.
            ProvisionIndex chain = providers.next();
            Provision provision = chain.resolveProvision(context, name);
            if (provision != null) {
                options = chain.resolveProvisions(provision.getGuid());
                logger.debug("mbr size {}", options.size());
            }
        }

        List<ClusterRelay> matching = new ArrayList<ClusterRelay>();

        // With more than one option, every relay matching any option is ignited and flagged MBR.
        // Otherwise only relays matching the requested context and name are ignited.
        if (options != null && options.size() > 1) {
            for (Provision option : options) {
                for (ClusterRelay relay : relays) {
                    // Option paths only gain a trailing slash here; a leading slash is not
                    // stripped as it was for the requested context.
                    String next = option.getContextPath();
                    if (!next.endsWith("/")) {
                        next = next.concat("/");
                    }
                    if (relay.isStream(next, option.getStreamName())) {
                        matching.add(relay);
                        relay.setMBR(true);
                    }
                }
            }
        } else {
            for (ClusterRelay relay : relays) {
                if (relay.isStream(context, name)) {
                    matching.add(relay);
                }
            }
        }

        // Only relays that already exist are ignited; no relay is created here.
        for (ClusterRelay match : matching) {
            match.ignite();
        }

        if (matching.isEmpty()) {
            logger.debug("Did not find relay to ignite SoD {}  {}", context, name);
        } else {
            logger.debug("Start/Ping {} relay(s) for {}  {} ", matching.size(), context, name);
        }
    }


    public static boolean hasStream(String host, int port, String context, String name) {
        logger.debug("hasStream {} {}  {}  {} ", host, port, context, name);
        if (context.startsWith("/")) {
            context = context.substring(1);
        }
        if (!context.endsWith("/")) {
            context = context.concat("/");
        }
        // With no node id this reports true.
        if ("undefined".equals(nodeId)) {
            logger.warn("id not set ");
            return true;
        }

        for (ClusterRelay relay : relays) {
            logger.warn("streamer {} {}",relay.linkCount(), name);
            // Returns true as soon as any relay reports a link for this target host, port, context
            // and name.
            if (relay.hasStream(host, port, context, name)) {
                logger.debug("found streamer: {}", relay.logInfo());
                return true;
            }
        }
        return false;
    }

    public static ClusterRestreamer removeLink(String targetHost, int targetPort, String context, String name) {
        if (context.startsWith("/")) {
            context = context.substring(1);
        }
        if (!context.endsWith("/")) {
            context = context.concat("/");
        }

        if ("undefined".equals(nodeId)) {
            return null;
        }
        // Only the first relay matching the stream is asked to drop the link to the target. The
        // method returns null when no relay matches.
        for (ClusterRelay relay : relays) {
            if (relay.isStream(context, name)) {
                logger.debug("remove link: {}", relay.logInfo());
                return relay.remove(targetHost, targetPort);
            }
        }
        return null;
    }

    /**
     * Return the number of links on this stream.
     **/

    public static int countLinks(String context, String name) {
        if (context.startsWith("/")) {
            context = context.substring(1);
        }
        if (!context.endsWith("/")) {
            context = context.concat("/");
        }
        if ("undefined".equals(nodeId)) {
            return 0;
        }

        // Counts the links of the first matching relay only.
        for (ClusterRelay relay : relays) {
            if (relay.isStream(context, name)) {
                return relay.countLinks();
            }
        }
        return 0;
    }

    /**
     * "pull" a stream from target (a remote origin), and return the ClusterRestreamer
     **/

    public static ClusterRestreamer pullStream(String targetHost, int targetPort, String context, String name) throws IOException {
        if (!enabled) return null;

        if (context.startsWith("/")) {
            context = context.substring(1);
        }
        if (!context.endsWith("/")) {
            context = context.concat("/");
        }
        logger.info("pull stream {}{}", context, name);

        if ("undefined".equals(nodeId)) {
            logger.info("cannot pull stream for id");
            return null;
        }
        // An existing relay for the stream is reused. If that relay already pulls from the same
        // target, an IOException is thrown, so a repeated request for one host, port and stream
        // fails instead of adding a second restreamer.
        ClusterRelay streamer = null;
        for (ClusterRelay relay : relays) {
            if (relay.isStream(context, name)) {
                streamer = relay;
                if (relay.hasStream(targetHost, targetPort, context, name)) {
                    throw new IOException();
                }
            }
        }
        // A new relay is activated on the scope for the normalised context, with empty params,
        // before it is published in relays.
        if (streamer == null) {
            streamer = new ClusterRelay(context, name);
            streamer.activate(VeldaNoPlugin.getCluster().getScope(context), name, new Object[]{});
            relays.add(streamer);
        }

        // Each pull gets its own restreamer, configured with the target, attached to the relay and
        // returned to the caller.
        ClusterRestreamer restreamer = new ClusterRestreamer();
        restreamer.configure(targetHost, targetPort, context, name);
        streamer.add(restreamer);
        logger.info("Created streamer");
        return restreamer;
    }

    /**
     * Detaches this target's link from every relay and reports each detached restreamer to the
     * cluster's streamProxyStop. Unlike stopStream, it neither stops the restreamers nor removes
     * emptied relays.
     */
    public static List<ClusterRestreamer> stopStreams(String targetHost, int targetPort) {
        List<ClusterRestreamer> disconnected = new ArrayList<ClusterRestreamer>();

        for (ClusterRelay relay : relays) {
            ClusterRestreamer restreamer = relay.remove(targetHost, targetPort);
            if (restreamer != null) {
                disconnected.add(restreamer);
            }
        }
        for (ClusterRestreamer restreamer : disconnected) {
            ClusterPlugin.getCluster().streamProxyStop(targetHost, targetPort, restreamer.getContext(), restreamer.getPlayName());
        }
        return disconnected;
    }

    public static ClusterRestreamer getResreamer(String targetHost, int targetPort, String context, String name) {
        if (context.startsWith("/")) {
            context = context.substring(1);
        }
        if (!context.endsWith("/")) {
            context = context.concat("/");
        }

        ClusterRestreamer located = null;
        // The loop does not break, so if several relays match, the last one's answer is returned,
        // even a null.
        for (ClusterRelay relay : relays) {
            if (relay.isStream(context, name)) {
                located = relay.getRestreamer(targetHost, targetPort, context, name);
            }
        }
        return located;
    }


    /**
     * Stops relaying the stream identified by the context and stream name to the target host and port.
     * When the relay has no links left, it is removed and stopped together with the removed
     * ClusterRestreamers. Returns a list of removed ClusterRestreamers.
     **/

    public static List<ClusterRestreamer> stopStream(String targetHost, int targetPort, String context, String name) {
        if (context.startsWith("/")) {
            context = context.substring(1);
        }
        if (!context.endsWith("/")) {
            context = context.concat("/");
        }

        logger.info("Stop Stream {} {} :{}", context, name, relays.size());
        List<ClusterRestreamer> disconnected = new ArrayList<ClusterRestreamer>();

        ClusterRelay relay = null;
        // Only the first relay matching the stream is examined.
        for (ClusterRelay cr : relays) {
            if (cr.isStream(context, name)) {
                logger.debug("located ");
                relay = cr;
                ClusterRestreamer restreamer = relay.remove(targetHost, targetPort);
                if (restreamer != null) {
                    logger.debug("ClusterRestreamer located");
                    disconnected.add(restreamer);
                }
                break;
            }
        }
        if (relay != null) {
            // Restreamers are stopped only when their relay becomes empty and is itself stopped
            // and removed. Otherwise the detached ones are returned without being stopped.
            if (relay.isEmpty()) {
                CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterNode, Removing stream relay {}", relay.logInfo());
                relays.remove(relay);
                relay.stop();
                for (ClusterRestreamer restreamer : disconnected) {
                    logger.debug("ClusterRestreamer stop");
                    restreamer.stop();
                }
            } else {
                CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterNode, Preserving stream relay. links {}", relay.linkCount());
            }
        } else {
            CrtcEvent.Log(CrtcEvent.NodeEvent, "ClusterNode, Relay not found");
        }

        return disconnected;
    }

    /**
     * Identifies a host in the cluster that is suitable for placing the owner of the context path
     * within.
     */
    public static String get(String contextPath) {
        // Without a balancer the context path is ignored and the round robin in get() decides.
        if (balancer != null) {
            return balancer.getHost(contextPath);
        } else {
            return get();
        }
    }

    /**
     * Class-level synchronization keeps roundRobinIndex updates atomic between callers. Returns
     * "ip:port" of the next non-private child, or this node's public address when its turn comes.
     * Returns "NONE" if nothing qualifies, and null while the node id is unset.
     */
    public static synchronized String get() {

        if (balancer != null) {
            return balancer.getHost();
        }
        if ("undefined".equals(nodeId)) {
            return null;
        }
        ClusterConnection child = null;
        // a snapshot, since children may join or leave meanwhile
        List<ClusterConnection> children = new ArrayList<ClusterConnection>(ClusterNode.children);
        int total = children.size();
        logger.debug("Num entries {} current index {}", children.size(), roundRobinIndex);
        // The loop makes at most one attempt per child. For example, with children [A private, B]
        // and index 0: A is skipped (index 1), then B is returned (index 2). The next call finds 2
        // ≥ size and returns this node, resetting the index to 0.
        while (total-- > 0) {
            if (children.size() > 0) {
                //get child from queue
                if (roundRobinIndex < children.size()) {
                    child = children.get(roundRobinIndex);
                    logger.debug("roundRobin 1 {} current index {}", child, roundRobinIndex);
                    if (child.isPrivateInstance()) {
                        child = null;
                        roundRobinIndex++;
                        continue;
                    }

                    roundRobinIndex++;
                } else {
                    // Past the end of the list it is this node's turn, unless this node is a
                    // private instance; then the scan restarts at the first child.
                    ClusterConfiguration cfg = ClusterPlugin.getCluster().getConfiguration();
                    if (!cfg.isPrivateInstance()) {
                        logger.debug("roundRobin 2 returning THIS");
                        String host = String.format("%s:%d", cfg.getPublicIp(), cfg.getPublicPort());
                        roundRobinIndex = 0;
                        return host;
                    }
                    roundRobinIndex = 0;
                    child = children.get(roundRobinIndex);
                    logger.debug("roundRobin 3 {} current index {}", child, roundRobinIndex);
                    if (child.isPrivateInstance()) {
                        child = null;
                        roundRobinIndex++;
                        continue;
                    }

                    roundRobinIndex++;
                }
                if (child != null) {
                    break;
                }
            }
        }
        // "NONE" remains only if no public child was found and this node is private. With no
        // children at all, a public node returns itself.
        String remoteClusterHost = "NONE";

        if (child != null) {
            remoteClusterHost = String.format("%s:%d", child.getPublicIp(), child.getPublicPort());
        } else {
            ClusterConfiguration cfg = ClusterPlugin.getCluster().getConfiguration();
            if (!cfg.isPrivateInstance()) {
                logger.debug("roundRobin 4 returning THIS");
                String host = String.format("%s:%d", cfg.getPublicIp(), cfg.getPublicPort());
                roundRobinIndex = 0;
                return host;
            }
        }

        return remoteClusterHost;
    }

    public static void streamWasClosed(String targetHost, int targetPort, String context, String name) {
        // The close handling is handed to ClusterPlugin.submit as a StreamCloseTask rather than
        // done inline here.
        StreamCloseTask task = new StreamCloseTask(targetHost, targetPort, context, name);
        ClusterPlugin.submit(task);
    }

    /**
     * Returns the currently configured load balancer.
     */
    public static ClusterLoadBalancer getBalancer() {
        return balancer;
    }

    /**
     * Set the cluster load balancer for invoke.
     * @param balancer
     */
    public static void setBalancer(ClusterLoadBalancer balancer) {
        ClusterNode.balancer = balancer;
    }

    public static List<ClusterConnection> getChildren() {
        // Returns the live shared list itself, not a copy.
        return children;
    }

    public static void setChildren(List<ClusterConnection> children) {
        // Replaces the list object itself, so holders of the old reference keep the old list.
        // Other methods iterate it without locking, which the default CopyOnWriteArrayList
        // permits.
        ClusterNode.children = children;
    }

    public static List<ClusterConnection> getParents() {
        return parents;
    }

    public static void setParents(List<ClusterConnection> parents) {
        ClusterNode.parents = parents;
    }

}
