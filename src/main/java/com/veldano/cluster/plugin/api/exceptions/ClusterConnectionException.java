package com.veldano.cluster.plugin.api.exceptions;

/**
 * Connection to cluster services failure.
 * 
 */
public class ClusterConnectionException extends Exception {

	
	private static final long serialVersionUID = 1L;

	
	/**
	 * Construct the base exception type.
	 */
	public ClusterConnectionException() {
		super();
	}
	

	/**
	 * Constructor with an error message.
	 * 
	 * @param message reason.
	 */
	public ClusterConnectionException(String message) {
		super(message);
	}

}
