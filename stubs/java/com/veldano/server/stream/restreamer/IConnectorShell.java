package com.veldano.server.stream.restreamer;

/**
 * Stand-in for the media server's server-side publishing connection, which has no network peer.
 */
public interface IConnectorShell {

	Object[] getConnectCallParams();

}
