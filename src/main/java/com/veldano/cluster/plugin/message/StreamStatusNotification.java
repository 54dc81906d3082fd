/*
 * Stream status message; it carries its data only as BaseClusterMessage map entries.
 */
package com.veldano.cluster.plugin.message;

public class StreamStatusNotification extends BaseClusterMessage {

	private static final long serialVersionUID = -7380471834232286415L;

}
