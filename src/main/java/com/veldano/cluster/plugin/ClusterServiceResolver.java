/*
 * Resolves Red5 service names for the cluster. The part of a name before its first dot is looked
 * up in the handler registry of the shared ClusterService, and the name "cluster" falls back to
 * the ClusterService itself. Nothing resolves while the node id is "undefined", and
 * setClusterService must be called before resolveService is used.
 */
package com.veldano.cluster.plugin;

import com.veldano.cluster.plugin.agent.ClusterService;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.scope.IScope;
import org.red5.server.service.IServiceResolver;
import org.slf4j.Logger;

/**
 * Custom service resolver for red5 service resolution in context
 * 
 * 
 *
 */


public class ClusterServiceResolver implements IServiceResolver {

	protected static Logger log = Red5LoggerFactory.getLogger(ClusterServiceResolver.class, "Cluster");
	
	private static ClusterService clusterService;

	public ClusterServiceResolver() {
		log.debug("Created");
	}
	
	public Object resolveService(IScope scope, String serviceName) {
		log.debug("Resolve: service {} scope {}", serviceName, scope);
		if ("undefined".equals(ClusterNode.nodeId)) return null;
		// Since the check is indexOf > 0, a name starting with a dot is left whole. For example,
		// "abc.def" becomes "abc", which is checked against the handlers before the "cluster"
		// fallback.
		if (serviceName.indexOf(".") > 0) {
			serviceName = serviceName.split("\\.")[0];
		}
		if (clusterService.getHandler().getHandler(serviceName) != null) {
			log.debug(" Found {} ", clusterService.getHandler().getHandler(serviceName));
			return clusterService.getHandler().getHandler(serviceName);
		}
		if (serviceName.equals("cluster")) {
			log.debug(" Found- {} ", clusterService);
			return clusterService;
		}
		return null;
	}

	
	public static ClusterService getClusterService() {
		return clusterService;
	}	
	
	public static void setClusterService(ClusterService cs) {
		clusterService = cs;
	}	
	
}
