package com.veldano.media.sdp;

/**
 * Stand-in for the media server's SDP decoder fed one line at a time.
 */
public interface SDPSingleLineDecoder {

	void readLine(String line);

	SessionDescription doFinal();

}
