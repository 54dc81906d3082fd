/*
 * Receives managed calls as a service name plus a method name and joins them as "service.method".
 * It passes that name and the arguments to the ClusterAgent handler; the no-argument form passes
 * an empty array.
 */
package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.ClusterAgent;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class ClusterService {

	private static Logger logger = Red5LoggerFactory.getLogger(ClusterService.class, "Cluster");

	/**
	 * Must be set before any managed call arrives.
	 */
	private ClusterAgent handler;

	public void managed(String service, String method) {
		logger.debug("Managed incoming no params {}  {} ", service, method);
		handler.managed(service + "." + method, new Object[0]);
	}

	public void managed(String service, String method, Object[] params) {
		logger.debug("Managed incoming with param {}  {} ", service, method);
		handler.managed(service + "." + method, params);
	}

	public ClusterAgent getHandler() {
		return handler;
	}

	public void setHandler(ClusterAgent handler) {
		this.handler = handler;
	}
}
