package com.veldano.cluster.error;

/**
 * No cluster node has the given id.
 */
public class ClusterNodeNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

}
