package com.veldano.override;

/**
 * Stand-in for the media server's published-stream interface.
 */
public interface IProStream {

	String getBroadcastStreamPublishName();

}
