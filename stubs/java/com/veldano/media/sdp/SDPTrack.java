package com.veldano.media.sdp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the media server's SDP media description: media type, payload type, rtpmap
 * encoding and the fmtp pairs.
 */
public class SDPTrack {

	final String media;

	final int payloadType;

	// encoding/clock rate[/channels] of the rtpmap line
	String rtpmap = "";

	final Map<String, String> parameters = new LinkedHashMap<>();

	public SDPTrack(String media, int payloadType, String rtpmap) {
		this.media = media;
		this.payloadType = payloadType;
		this.rtpmap = rtpmap;
	}

	public String getEncoding() {
		return rtpmap.split("/")[0];
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("m=").append(media).append(" 0 RTP/AVP ").append(payloadType).append("\r\n");
		sb.append("a=rtpmap:").append(payloadType).append(' ').append(rtpmap).append("\r\n");
		if (!parameters.isEmpty()) {
			sb.append("a=fmtp:").append(payloadType).append(' ');
			parameters.forEach((k, v) -> sb.append(k).append('=').append(v).append("; "));
			sb.setLength(sb.length() - 2);
			sb.append("\r\n");
		}
		return sb.toString();
	}

}
