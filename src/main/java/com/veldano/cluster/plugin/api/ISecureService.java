/*
 * Declares how a request signature is derived from action, host and timestamp.
 */
package com.veldano.cluster.plugin.api;

public interface ISecureService {

	String getSignature(String action, String host,  long timestamp);
}
