package com.veldano.cluster.plugin.api;

import com.veldano.cluster.plugin.ClusterPlugin;
import com.veldano.cluster.plugin.api.exceptions.ClusterConnectionException;

import java.util.List;

import org.red5.server.api.stream.ResourceNotFoundException;

/*
 * This interface will have all rest service's that the plugin will provide
 */
public interface IClusterApiProvider extends ISecureService {
	//common functionalities/ rest calls
	Object checkService();
	
	Object getInfo();
	
	void resetAutoscaleInfo();
		
	// cluster related functionalities
	List<NodeModel> getParents();
	
	List<NodeModel> getChildren();
	
	void addParent(NodeAppModel nodeAppModel) throws ClusterConnectionException;
	
	void addParents(List<NodeAppModel> parentsList) throws ClusterConnectionException;
	
	void removeParent(String parent, int port) throws Exception;
	
	void removeParents(List<NodeModel> parentsList) throws Exception;
	
	void removeParents() throws Exception;
	
	boolean hasParent(NodeModel nodeModel);
	
	boolean hasChild(NodeModel nodeModel);
	
	void removeStreamSubscribers(String streamName, String app) throws ResourceNotFoundException;
	
	// cluster agent gets injected to provider
	void setClusterAgent(ClusterPlugin clusterPlugin);
	
	void renewForAutoScale() throws Exception;
}
