package com.veldano.media.sdp;

/**
 * Stand-in for the media server's SDP session line (s=).
 */
public class SDPSession {

	final String name;

	SDPSession(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
