package com.veldano.cluster;

import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.ResourceNotFoundException;

/**
 * The cluster API a node offers to its plug-ins, applications and cluster links.
 */
public interface ClusterAgent {

	ClusterConfiguration getConfiguration();

	String getLocalId();

	Object getHandler(String name);

	IScope getScope(String path);

	IScope getStreamScope(String path);

	void managed(String service, Object[] message);

	void sendToAllNodes(String service, Object[] message);

	void sendMessageToNode(String service, Object[] message, String nodeId);

	void streamStart(String host, int port, String app, String name);

	void streamStart(String host, int port, String app, String name, Object[] params);

	void streamStart(String host, int port, String app, String name, Object[] params, String provisionJson);

	void streamStop(String host, int port, String app, String stream);

	void streamProxyError(String host, int port, String app, String stream);

	void streamProxyStop(String host, int port, String app, String stream);

	void streamProxyStreamNotFound(String host, int port, String app, String stream);

	void streamProxyConnectionClosed(String host, int port, String app, String stream);

	void removeSubscribers(String streamName, String contextPath) throws ResourceNotFoundException;

	void cacheSDP(String path, String stream, String sdp);

	String getSDP(String path, String name);

	void startStreamDemand(IScope scope, String streamName);

}
