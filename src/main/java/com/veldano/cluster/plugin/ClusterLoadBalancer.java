package com.veldano.cluster.plugin;

/**
 * Provides methods to interact with algorithm driven load balancer.
 *   
 *
 */

public interface ClusterLoadBalancer {
	public String getHost() ;

	/**
	 * Host chosen with the context path taken into account; ClusterNode.get(String) delegates
	 * here.
	 */
	public String getHost(String contextPath);

	public void reset() ;
}
