/*
 * Holds the state of one cluster link: its role (Non, Edge or Origin), the Red5 connection, the
 * advertised public address, a private flag, a child id and the future of a connectivity task.
 * Only an Origin link creates a RemoteClusterProxy. The agent, parent id, stop and close calls all
 * go through that proxy. Setters store values as given, with no validation and no scheduled work.
 */
package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.ClusterAgent;

import java.util.concurrent.Future;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IConnection;
import org.slf4j.Logger;

/**
 * Cluster connection.
 *
 */
public class ClusterConnection {

    private static Logger logger = Red5LoggerFactory.getLogger(ClusterConnection.class, "Cluster");

    public static enum Type {
        Non,
        Edge,
        Origin;
    }

    public Type type;

    public IConnection conn;

    /**
     * Created only by the constructor for Origin links and null for Non and Edge, so getProxy can
     * return null.
     */
    private RemoteClusterProxy proxy;

    /**
     * Future of a task scheduled elsewhere for this link; stored here so it can be read back
     * later.
     */
    private Future<?> connectivityTaskToken;

    private int publicPort;

    private String publicIp;

    private boolean privateInstance;

    private String childId;


    public ClusterConnection(Type type) {
        logger.trace("Type {} instanced", type);
        this.type = type;
        if (Type.Origin.equals(type)) {
            proxy = new RemoteClusterProxy();
        }
    }

    /**
     * @return the proxy
     */
    public RemoteClusterProxy getProxy() {
        return proxy;
    }

    /**
     * Does nothing for Non and Edge links, since they have no proxy to pass the agent to.
     */
    public void setAgent(ClusterAgent agent) {
        if (proxy != null) {
            logger.trace("Setting agent: {} on proxy: {}", agent, proxy);
            proxy.setAgent(agent);
        }
    }

    /**
     * @param publicIp the publicIp to set
     */
    public void setPublicIp(String publicIp) {
        logger.trace("Setting public IP: {}", publicIp);
        this.publicIp = publicIp;
    }

    /**
     * @return the publicIp
     */
    public String getPublicIp() {
        return publicIp;
    }

    /**
     * @param publicPort the publicPort to set
     */
    public void setPublicPort(int publicPort) {
        logger.trace("Setting public port: {}", publicPort);
        this.publicPort = publicPort;
    }

    /**
     * @return the publicPort
     */
    public int getPublicPort() {
        return publicPort;
    }

    /**
     * @param privateInstance the privateInstance to set
     */
    public void setPrivateInstance(boolean privateInstance) {
        logger.trace("Setting private instance: {}", privateInstance);
        this.privateInstance = privateInstance;
    }

    /**
     * @return the privateInstance
     */
    public boolean isPrivateInstance() {
        return privateInstance;
    }

    /**
     * @return the connectivityTaskToken
     */
    public Future<?> getConnectivityTaskToken() {
        return connectivityTaskToken;
    }

    /**
     * @param connectivityTaskToken the connectivityTaskToken to set
     */
    public void setConnectivityTaskToken(Future<?> connectivityTaskToken) {
        this.connectivityTaskToken = connectivityTaskToken;
    }

    /**
     * Requires an Origin link, because the proxy is null for the other types; close has the same
     * precondition.
     */
    public void stop() {
        proxy.stop();
    }

    public void close() {
        proxy.close();
    }
    
    /**
     * @param childId the childId to set
     */
    public void setChildId(String childId) {
        this.childId = childId;
    }

    /**
     * @return the childId
     */
    public String getChildId() {
        return childId;
    }

    /**
     * @return the parentId
     */
    public String getParentId() {
        // Returns null for non-Origin links instead of asking a proxy.
        return proxy != null ? proxy.getParentId() : null;
    }    
}
