/*
 * Implements the cluster API on top of the parent and child connection lists held by ClusterNode,
 * and passes removals, subscriber kicks and autoscale resets to an injected ClusterPlugin. Read
 * calls copy the live connections into new NodeModel objects. Add calls create a parent
 * connection, configure its proxy from the local cluster configuration, record the host as an
 * origin and schedule the proxy's repeating tasks. Duplicate checks go through ApiUtils and
 * compare hosts only. setClusterAgent must be called before any method that uses clusterPlugin,
 * and getSignature hashes request fields with the node password to authenticate servlet calls.
 */
package com.veldano.cluster.plugin.api;

import com.veldano.cluster.ClusterConfiguration;
import com.veldano.cluster.plugin.ClusterNode;
import com.veldano.cluster.plugin.ClusterPlugin;
import com.veldano.cluster.plugin.agent.ClusterConnection;
import com.veldano.cluster.plugin.agent.RemoteClusterProxy;
import com.veldano.cluster.plugin.api.exceptions.ClusterConnectionException;
import com.veldano.plugin.VeldaNoPlugin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.stream.ResourceNotFoundException;
import org.slf4j.Logger;

/*
 * This class is used to handle API calls for each instance of nodes
 */
public class ClusterApiProvider implements IClusterApiProvider {
	
	// Logger
	private static Logger logger = Red5LoggerFactory.getLogger(ClusterApiProvider.class, "ClusterApi");
	
	// Cluster handler
	ClusterPlugin clusterPlugin;	
	
	/**
	 * Takes host and port from each connection's proxy rather than from its socket, and returns a
	 * new list that may be empty.
	 */
	@Override
	public List<NodeModel> getParents() {
		List<ClusterConnection> parentsList = ClusterNode.getParents();
		List<NodeModel> parentNodes = new ArrayList<>();
		// The loop holds the shared list's own monitor, and the copied models stay usable after
		// the lock is released.
		synchronized (parentsList) {
			for (ClusterConnection clusterConnection : parentsList) {
				RemoteClusterProxy proxy = clusterConnection.getProxy();
				NodeModel nodeModel = new NodeModel();
				nodeModel.setHost(proxy.getHost());
				nodeModel.setPort(proxy.getPort());
				parentNodes.add(nodeModel);
			}
		}
		return parentNodes;
	}

	/**
	 * Works like getParents, but host and port come from the connection's remote address and port
	 * instead of a proxy.
	 */
	@Override
	public List<NodeModel> getChildren() {
		List<ClusterConnection> childrenList = ClusterNode.getChildren();
		List<NodeModel> childrenNodes = new ArrayList<>();
		synchronized (childrenList) {
			for (ClusterConnection clusterConnection : childrenList) {
				NodeModel nodeModel = new NodeModel();			
				nodeModel.setHost(clusterConnection.conn.getRemoteAddress());
				nodeModel.setPort(clusterConnection.conn.getRemotePort());
				childrenNodes.add(nodeModel);			
			}
		}	
		return childrenNodes;
	}

	@Override
	public void addParent(NodeAppModel appModel) throws ClusterConnectionException {
		// A host that is already a parent returns without error, even when the port differs.
		if (ApiUtils.exists(appModel, getParents())) {
			return;
		}
		ClusterConnection conn = ClusterNode.createParent(appModel.getHost(), appModel.getPort(), appModel.getApp());
		if (conn != null) {
			ClusterConfiguration localConfig = VeldaNoPlugin.getCluster().getConfiguration();
			RemoteClusterProxy proxy = conn.getProxy();
			// Without a proxy, nothing is configured or scheduled, and the call still returns
			// normally.
			if (proxy != null) {
				int retryDuration = localConfig.getRetryDuration();
				logger.trace("Proxy retry delay: {}", retryDuration);
				try {
					proxy.setPassword(localConfig.getDigestPassword());		
					// pass the public address and the private instance flag on to the proxy
					proxy.setPublicIp(localConfig.getPublicIp());
					proxy.setPublicPort(localConfig.getPublicPort());
					proxy.setPrivateInsance(localConfig.isPrivateInstance());
		        
					conn.setAgent(VeldaNoPlugin.getCluster());		
					
					// add re-routed origin
					VeldaNoPlugin.getCluster().getConfiguration().getOrigins().add(appModel.getHost());					
		     
					// The origin is added before init, so if init or scheduling throws, the host
					// stays in the origins list while the caller gets an exception.
					proxy.init(VeldaNoPlugin.getCluster().getLocalId());
					logger.info("List {}", VeldaNoPlugin.getCluster().getConfiguration().getOrigins().size());
					// The proxy repeats with initial delay 1 and period retryDuration. Its future
					// is stored on both the proxy and the connection, and a separate ping task
					// repeats with period 10.
					Future<?> future = ClusterPlugin.schedule(proxy, 1, retryDuration);
					proxy.setBaseFuture(future);
					proxy.setPingFuture(ClusterPlugin.schedule(proxy.doPing(), 1, 10));
					conn.setConnectivityTaskToken(future);
				} catch (Throwable t) {
					logger.warn("Exception scheduling proxy", t);
					throw new ClusterConnectionException("Unable to schedule the proxy for host " + appModel.getHost());
				}
			}
		} else {
			throw new ClusterConnectionException("Unable to make connection with host " + appModel.getHost());
		}
	}
	
	/**
	 * A scheduling failure is only logged and the loop continues, while a null connection throws
	 * and skips every later entry. Two entries with the same host in one list both pass the
	 * filter, because it compares only against parents that already exist.
	 */
	@Override
	public void addParents(List<NodeAppModel> parentList) throws ClusterConnectionException {		
		List<NodeAppModel> filteredParents = filterParent(parentList);
		for (NodeAppModel nodeModel : filteredParents) {			
			ClusterConnection conn = ClusterNode.createParent(nodeModel.getHost(), nodeModel.getPort(), nodeModel.getApp());
			if (conn != null) {
				ClusterConfiguration localConfig = VeldaNoPlugin.getCluster().getConfiguration();
				RemoteClusterProxy proxy = conn.getProxy();
				if (proxy != null) {
					int retryDuration = localConfig.getRetryDuration();
					logger.trace("Proxy retry delay: {}", retryDuration);
					try {
						proxy.setPassword(localConfig.getDigestPassword());		
						// pass the public address and the private instance flag on to the proxy
						proxy.setPublicIp(localConfig.getPublicIp());
						proxy.setPublicPort(localConfig.getPublicPort());
						proxy.setPrivateInsance(localConfig.isPrivateInstance());
			        
						conn.setAgent(VeldaNoPlugin.getCluster());	
						
						// add re-routed origin
						VeldaNoPlugin.getCluster().getConfiguration().getOrigins().add(nodeModel.getHost());
			
						proxy.init(VeldaNoPlugin.getCluster().getLocalId());
						logger.info("List {}", VeldaNoPlugin.getCluster().getConfiguration().getOrigins().size());
						Future<?> future = ClusterPlugin.schedule(proxy, 1, retryDuration);
						proxy.setBaseFuture(future);
						proxy.setPingFuture(ClusterPlugin.schedule(proxy.doPing(), 1, 10));
						conn.setConnectivityTaskToken(future);
					} catch (Throwable t) {
						logger.warn("Exception scheduling proxy", t);
					}
				}
			} else {
				throw new ClusterConnectionException("Unable to make connection with host " + 
						nodeModel.getHost());
			}
		}
	}
	
	/**
	 * Uses one snapshot of the parents. For example, with existing parent host1 and input [HOST1,
	 * host2], only host2 is kept.
	 */
	private List<NodeAppModel> filterParent(List<NodeAppModel> parentList) {
		List<NodeAppModel> filteredParents = new ArrayList<>();
		List<NodeModel> exsistingParents = getParents();
		for (NodeAppModel nm : parentList) {			
			if (!ApiUtils.exists(nm, exsistingParents)) {
				filteredParents.add(nm);
			}
		}
		return filteredParents;
	}
	
	@Override
	public void removeParent(String host, int port) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Removing parent " + host);
		}
		// clusterPlugin stays null until setClusterAgent runs.
		clusterPlugin.disconnectParent(host, port);
	}

	@Override
	public void removeStreamSubscribers(String streamName, String app) throws ResourceNotFoundException {
		if (logger.isDebugEnabled()) {
			logger.debug("Removing subscribers for stream " + streamName);
		}
		// When KICK_ON_UNPUBLISH is off, the call does nothing and reports no error.
		if (ClusterPlugin.KICK_ON_UNPUBLISH) {
			clusterPlugin.removeSubscribers(streamName, app);
		}
	}

	@Override
	public void setClusterAgent(ClusterPlugin clusterPlugin) {
		this.clusterPlugin = clusterPlugin;
	}

	@Override
	public Object checkService() {
		// A null result means no plugin has been injected yet.
		if (clusterPlugin != null) {
			return "Cluster api service available";
		} else {
			return null;
		}
	}

	@Override
	public void resetAutoscaleInfo() {
		logger.debug("Resetting autoscale node cluster state");
		clusterPlugin.resetAutoscaleInfo();		
	}
	
	@Override
	public void renewForAutoScale() throws Exception {		
		logger.debug("Renewing node for autoscaling");
		// All parents are removed before the reset, so if any removal throws, the reset is
		// skipped.
		this.removeParents();
		clusterPlugin.resetAutoscaleInfo();
	}
	
	@Override
	public Object getInfo() {
		return ClusterPlugin.version;
	}
	
	@Override
	public String getSignature(String action, String host,  long timestamp) {
		try {
			String nodePass = VeldaNoPlugin.getCluster().getConfiguration().getPassword();
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update((action + host + String.valueOf(timestamp) + nodePass).getBytes());
			byte byteData[] = md.digest();
	 
			//convert the bytes to hex format
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Each byte is masked to 0..255 and written as hex without padding, so 0x0f adds
				// "f" and 0xab adds "ab". A peer that checks the signature must build the string
				// the same way.
				sb.append(Integer.toHexString((byteData[i] & 0xff)));
			}
			return sb.toString();		
		} catch (NoSuchAlgorithmException e) {
			logger.warn("Exception", e);			
		}
		return null;
	}

	@Override
	public boolean hasParent(NodeModel nodeModel) {		
		// Matching uses the host only, so a known host counts as a parent on any port.
		return ApiUtils.exists(nodeModel, getParents());
	}

	@Override
	public boolean hasChild(NodeModel nodeModel) {
		return ApiUtils.exists(nodeModel, getChildren());
	}

	@Override
	public void removeParents(List<NodeModel> parentsList) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Removing parent " + parentsList);
		}
		// Removes the entries in list order, and an exception from one removal stops the rest.
		for (NodeModel nodeModel : parentsList) {			
			this.removeParent(nodeModel.getHost(), nodeModel.getPort());
		}
	}
	
	@Override
	public void removeParents() throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Removing all parents");
		}
		// Iterates a snapshot, so removals cannot change the list being walked.
		List<NodeModel> nodeList = getParents();
		for (NodeModel nodeModel : nodeList) {			
			this.removeParent(nodeModel.getHost(), nodeModel.getPort());
		}
	}
}
