package com.veldano.server.so;

/**
 * Stand-in for the media server's connection that holds shared objects on its own.
 */
public interface ISharedObjectCapableConnection {

	String getPathId();

	void writeMessage(String message);

}
