package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.ClusterAgent;
import com.veldano.cluster.LinkStateListener;
import com.veldano.cluster.plugin.ClusterPlugin;
import com.veldano.plugin.VeldaNoPlugin;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.red5.client.net.rtmp.RTMPClient;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.codec.RTMP;
import org.slf4j.Logger;

/**
 * RTMP client proxy to remote, higher nodes.
 *
 */
public class RemoteClusterProxy implements Runnable {
    /**
     * Logger
     */
    static Logger log = Red5LoggerFactory.getLogger(RemoteClusterProxy.class, "Cluster");

    /**
     * Thread local used for holding current children node id
     */
    private static ThreadLocal<String> nodeId = new ThreadLocal<String>();

    /**
     * Proxy/Remote node host
     */
    String host;

    /**
     * Proxy/Remote node port
     */
    int port;

    /**
     * Red5 Application name
     */
    private String app;

    /**
     * Default RTMP client params
     */
    protected Map<String, Object> defParams;

    /**
     * VeldaNo Cluster client
     */
    RTMPClient rtmpClient;

    /**
     * Connect result callback
     */
    private IPendingServiceCallback callback;

    /**
     * Clustered instance handler
     */
    ClusterAgent agent;

    private String localId;

    private String password;

    private String publicIp;

    /**
     * Public-facing IP:Port for node clustering
     */
    private int publicPort;

    private Object privateInstance;

    private String nodeType;

    /**
     * Set only by clusterAck and cleared when the connection closes. run() pings while it is true
     * and reconnects while it is false.
     */
    AtomicBoolean acked = new AtomicBoolean(false);

    Future<?> pingFuture;

    private Future<?> baseFuture;

    /**
     * Parent connections local ID
     */
    private String parentId;

    /**
     * Returns an ID for itself as a parent
     *
     * @return public ip and port as {IP:PORT}
     */
    public String getChildId() {
        return String.format("%s:%d", publicIp, publicPort);
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param host the host to set
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @param app the app to set
     */
    public void setApp(String app) {
        this.app = app;
    }

    /**
     * Ack received from the cluster. That will trigger the proxy base future that should take this node as a new child to be serviced.
     *
     * @param remoteId id of the remote node
     */
    public void clusterAck(String remoteId) {
        log.info("Cluster Ack {}:{} sender-id: {}", host, port, remoteId);
        // what was returned from this server is its own local ID
        parentId = remoteId;
        // Once set, the next run() pings instead of reconnecting.
        acked.set(true);
        // Listeners are notified through ClusterPlugin.submit, so the ack caller does not wait on
        // them.
        LinkStateListener.linkListeners.forEach(l -> ClusterPlugin.submit(() -> l.originAck(host)));
    }

    /**
     * Proxy request to parent to stop this restream.
     *
     * @param applicationId     application name
     * @param subscribedStreams stream name
     */
    public void streamStop(String applicationId, String subscribedStreams) {
        // proxy call to local agent
        log.info("streamStop {} {}", applicationId, subscribedStreams);
        // The stop is handed off and failures are only logged; streamStart, by contrast, runs on
        // the caller's thread.
        ClusterPlugin.submit(() -> {
            try {
                agent.streamStop(host, port, applicationId, subscribedStreams);
            } catch (Exception e) {
                log.info("", e);
            }
        });
    }

    /**
     * Call into provisioning service to be paired w/ a parent that publishes the given applicationId and subscribedStreams.
     *
     * @param applicationId     application name
     * @param subscribedStreams subscribed streams
     * @param arrayOfParams     Restreamer configuration parameters
     */
    public void streamStart(String applicationId, String subscribedStreams, Object[] arrayOfParams) {
        // proxy call to local agent
        log.info("streamStart {} {}", applicationId, subscribedStreams);
        agent.streamStart(host, port, applicationId, subscribedStreams, arrayOfParams);
    }

    /**
     * Call into provisioning service to be paired w/ a parent that publishes the given applicationId and subscribedStreams, passing along a proxy token.
     *
     * @param applicationId     application name
     * @param subscribedStreams subscribed streams
     * @param arrayOfParams     restreamer instance settings
     * @param proxyToken        proxy token - for provisioning integration
     */
    public void streamStart(String applicationId, String subscribedStreams, Object[] arrayOfParams, String proxyToken) {
        // proxy call to local agent
        log.info("streamStart with provision {}  {} {}", applicationId, subscribedStreams, String.valueOf(proxyToken));
        agent.streamStart(host, port, applicationId, subscribedStreams, arrayOfParams, proxyToken);
    }

    /**
     * Invoke on remote parent with a result receiver.
     *
     * @param serviceCall  function name
     * @param args         function arguments
     * @param callReceiver invocation result receiver
     */
    public void invokeParent(String serviceCall, Object[] args, CallReceiver callReceiver) {
        log.trace("invoke Parent {} {} ", serviceCall, args);
        // init must have run so rtmpClient exists. A null args array is sent as an empty one.
        if (args == null) {
            args = new Object[] {};
        }
        // The invocation result is forwarded to callReceiver through ForwardingCallback.
        rtmpClient.invoke(serviceCall, args, new ForwardingCallback(this, callReceiver));
    }

    /**
     * Invoke on remote parent.
     *
     * @param serviceCall function name
     * @param args        function arguments
     */
    public void invokeParent(String serviceCall, Object[] args) {
        log.trace("invoke Parent {} {}", serviceCall, args);
        if (args == null) {
            args = new Object[] {};
        }
        rtmpClient.invoke(serviceCall, args, new ResultTraceCallback(this));
    }

    /**
     * Receive and handle incoming messages.
     *
     * @param message
     * @param args
     * @param excludes
     */
    public void supernova(String message, Object[] args, String[] excludes) {
        log.debug("Distribute-all invoke from parent. cluster message: {} {} excludes: {}", message, args, Arrays.toString(excludes));
        // The parent's host:port is stamped on this thread for the duration of the call, so code
        // it reaches can read it via getNodeId; it is cleared afterwards.
        setNodeId(String.format("%s:%d", host, port));
        // submit a distribute all message
        ClusterAgent ca = VeldaNoPlugin.getCluster();
        // Only a ClusterPlugin agent receives distribute-all messages; other agents are skipped.
        if (ca instanceof ClusterPlugin) {
            ((ClusterPlugin) ca).supernova(message, args, excludes);
        }
        setNodeId(null);
    }

    /**
     * Receive and handle incoming messages.
     *
     * @param message
     * @param args
     */
    public void managed(String message, Object[] args) {
        log.debug("Managed invoke from parent. cluster message: {} {}", message, args);
        // The thread is stamped around the managed call the same way as in supernova.
        setNodeId(String.format("%s:%d", host, port));
        VeldaNoPlugin.getCluster().managed(message, args);
        setNodeId(null);
    }

    /**
     * host, port, app, password, publicIp, publicPort, privateInstance and nodeType must be set
     * before init, because their current values are copied into the connect params here.
     */
    public void init(String id) {
        log.debug("init with our id: {}", id);
        // set our local id
        localId = id;
        // callback for connect result handler
        callback = new ProxyConnectResultCallback(this);
        // rtmp client instance
        rtmpClient = new RTMPClient();
        // set this as service provider
        rtmpClient.setServiceProvider(this);
        // set the stream event handler allowing for stream center relay operations
        rtmpClient.setStreamEventHandler(new StreamEventHandler(this));
        // set close handler to the rtmp client
        rtmpClient.setConnectionClosedHandler(() -> {
            log.info("connection closed");
            // Clearing the ack makes the next run() take the reconnect path.
            acked.set(false);
            LinkStateListener.linkListeners.forEach(l -> ClusterPlugin.submit(() -> l.originClose(host)));
        });
        rtmpClient.setExceptionHandler(new ProxyExceptionHandler(this));
        // create params map for connection
        defParams = rtmpClient.makeDefaultConnectionParams(host, port, app);
        defParams.put("videoCodecs", 0);
        // set clusterPass
        defParams.put("clusterPass", password);
        // set publicIp
        defParams.put("publicIp", publicIp);
        // set public port
        defParams.put("publicPort", publicPort);
        defParams.put("privateInstance", privateInstance);
        // determine the type of node
        defParams.put("type", nodeType);
        // set local/child id
        defParams.put("localId", localId);
    }

    /**
     * Cancels ping to remote and connect proxy tasks if they exist.
     */
    public void stop() {
        if (pingFuture != null && !pingFuture.isCancelled()) {
            pingFuture.cancel(true);
        }
        if (baseFuture != null && !baseFuture.isCancelled()) {
            baseFuture.cancel(true);
        }
    }

    /**
     * Closes connection to parent, cancels ping to remote and connect proxy tasks.
     */
    public void close() {
        // Scheduled tasks are cancelled first so they cannot reconnect the client being closed.
        stop();
        // cancel connection to parent
        if (rtmpClient != null) {
            RTMPConnection conn = rtmpClient.getConnection();
            if (conn != null) {
                // get state
                byte state = conn.getStateCode();
                log.debug("Connection state: {}", state);
                if (state != RTMP.STATE_DISCONNECTING && state != RTMP.STATE_DISCONNECTED) {
                    try {
                        // Disconnect errors are ignored and the client reference is dropped
                        // regardless. After that isConnected reports false, and run and
                        // invokeParent need a new init.
                        rtmpClient.disconnect();
                        LinkStateListener.linkListeners.forEach(l -> ClusterPlugin.submit(() -> l.originClose(host)));
                    } catch (Exception e) {
                        ;
                    } finally {
                        rtmpClient = null;
                    }
                }
            }
        }
    }

    /**
     * Returns a new ping child proxy.
     *
     * @return pinger
     */
    public Runnable doPing() {
        // Each call returns a new pinger bound to this proxy.
        return new ProxyPinger(this);
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        if (baseFuture != null && baseFuture.isDone()) {
            // Once the stored base future is done, run refuses to continue and throws.
            throw new RuntimeException("proxyBaseFuture task already done");
        }
        RTMPConnection conn = rtmpClient.getConnection();
        if (log.isDebugEnabled()) {
            log.debug("Cluster Node connection check: {} ack: {}", (conn != null ? conn.getState() : "not connected"), acked.get());
        }
        if (acked.get()) {
            // Logs last read time minus now, so a read 2000 ms ago shows as -2000.
            log.debug("This node clusterfied, no action required. lrt:{}", rtmpClient.getConnection().getIoSession().getLastReadTime() - System.currentTimeMillis());
            // do a ping
            rtmpClient.getConnection().ping();
        } else {
            if (conn != null) {
                // get state
                byte state = conn.getStateCode();
                log.debug("Connection state: {}", state);
                if (state != RTMP.STATE_DISCONNECTING && state != RTMP.STATE_DISCONNECTED) {
                    log.debug("Node is disassociated, reconnection needed.");
                    try {
                        rtmpClient.disconnect();
                        LinkStateListener.linkListeners.forEach(l -> ClusterPlugin.submit(() -> l.originClose(host)));
                    } catch (Exception e) {
                        ;
                    }
                }
                log.info("Clear streams for reconnection");
                // Streams proxied from this host and port are cleared before reconnecting.
                agent.streamProxyError(host, port, null, null);
                // Waits 30 s before reconnecting. If interrupted (the proxy is being stopped),
                // nothing is connected.
                try {
                    // sleep for 30 seconds
                    Thread.sleep(30000);
                    // send the connect call to the host
                    log.info("Connecting");
                    rtmpClient.connect(host, port, defParams, callback);
                    return;
                } catch (InterruptedException e) {
                    log.error("Could not sleep for re-connection");
                    return;
                }
            }
            // Reached directly when no connection object exists yet, e.g. the first run after
            // init.
            log.info("Connecting");
            // send the connect call to the host
            rtmpClient.connect(host, port, defParams, callback);
        }
    }

    /**
     * @return whether this proxy is connected or not
     */
    public boolean isConnected() {
        if (rtmpClient != null) {
            // Connected means acknowledged by the parent, not merely an open socket.
            return acked.get();
        }
        return false;
    }

    /**
     * Set local agent
     *
     * @param agent
     */
    public void setAgent(ClusterAgent agent) {
        log.debug("setAgent {}", String.valueOf(agent));
        this.agent = agent;
    }

    /**
     * Set password
     *
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the publicIp
     */
    public String getPublicIp() {
        return publicIp;
    }

    /**
     * @param publicIp the publicIp to set
     */
    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    /**
     * @return the publicPort
     */
    public int getPublicPort() {
        return publicPort;
    }

    /**
     * @param publicPort the publicPort to set
     */
    public void setPublicPort(int publicPort) {
        this.publicPort = publicPort;
    }

    /**
     * @param privateInsance the privateInsance to set
     */
    public void setPrivateInsance(boolean privateInsance) {
        this.privateInstance = privateInsance;
    }

    /**
     * @param nodeType the nodeType to set
     */
    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }


    /**
     * @return Returns the node id stamped on the current thread; it is thread local and not visible to any other thread.
     */
    public static String getNodeId() {
        return nodeId.get();
    }

    /**
     * Pass null to clear the stamp when a call is done, since a ThreadLocal value otherwise stays
     * on a reused thread.
     */
    public static void setNodeId(String id) {
        if (id != null) {
            log.debug("setting node id {}", id);
        }
        nodeId.set(id);
    }

    /**
     * Store reference to parents ping future.
     *
     * @param pingFuture scheduled future
     */
    public void setPingFuture(Future<?> pingFuture) {
        this.pingFuture = pingFuture;
    }

    /**
     * Store reference to parent connector future.
     *
     * @param baseFuture schedule future
     */
    public void setBaseFuture(Future<?> baseFuture) {
        this.baseFuture = baseFuture;
    }

    /**
     * Get the id of the parent as received with its ack, or {IP:PORT} of the remote host if none was received.
     *
     * @return String of the connectionId
     */
    public String getParentId() {
        if (parentId != null) {
            return parentId;
        }
        return String.format("%s:%d", host, port);
    }

}
