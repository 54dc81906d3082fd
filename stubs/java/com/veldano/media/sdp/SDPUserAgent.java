package com.veldano.media.sdp;

/**
 * Stand-in for the media server's SDP dialects; only its own is used.
 */
public enum SDPUserAgent {
	veldano
}
