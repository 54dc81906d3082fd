package com.veldano.server;

import org.red5.server.Launcher;

/**
 * Stand-in for the media server's start: runs Red5 with the configuration in stubs/conf.
 */
public class NodeLauncher {

	public static void main(String[] args) throws Exception {
		new Launcher().launch();
	}

}
