/*
 * Callback held in ClusterSideStream.handler: side streams list themselves on attach, announce
 * their start with context path, name and connect params, and unlist themselves when stopped or
 * dry.
 */
package com.veldano.cluster.plugin;

public interface ISourceCheck {

	public abstract void addListing(ClusterSideStream stream);

	public abstract void broadcastStreamStartEvent(String path, String name, Object[] params);

	public abstract void removeListing(ClusterSideStream stream);

}
