package com.veldano.media.sdp;

import java.util.LinkedHashMap;

/**
 * Stand-in for the media server's SDP parser.
 */
public class SDPFactory {

	public static SessionDescription createSessionDescription(SDPUserAgent agent, String sdp) {
		SDPSingleLineDecoder decoder = createSessionDescriptionDecoder();
		for (String line : sdp.split("\n")) {
			decoder.readLine(line);
		}
		return decoder.doFinal();
	}

	public static SDPSingleLineDecoder createSessionDescriptionDecoder() {
		return new SDPSingleLineDecoder() {

			final SessionDescription sd = new SessionDescription("", null, null);

			SDPTrack track;

			@Override
			public void readLine(String line) {
				line = line.trim();
				if (line.length() < 2 || line.charAt(1) != '=') {
					return;
				}
				String value = line.substring(2);
				switch (line.charAt(0)) {
					case 's':
						sd.session = new SDPSession(value);
						break;
					case 'm':
						String[] m = value.split(" ");
						track = new SDPTrack(m[0], Integer.parseInt(m[3]), "");
						if ("audio".equals(m[0])) {
							sd.audioTrack = track;
						} else if ("video".equals(m[0])) {
							sd.videoTrack = track;
						}
						break;
					case 'a':
						if (value.startsWith("meta:")) {
							String[] pair = value.substring(5).split("=", 2);
							if (sd.metadata == null) {
								sd.metadata = new LinkedHashMap<>();
							}
							sd.metadata.put(pair[0], pair.length > 1 ? pair[1] : "");
						} else if (track != null && value.startsWith("rtpmap:")) {
							track.rtpmap = value.substring(value.indexOf(' ') + 1).trim();
						} else if (track != null && value.startsWith("fmtp:")) {
							for (String param : value.substring(value.indexOf(' ') + 1).split(";")) {
								String[] pair = param.trim().split("=", 2);
								if (pair.length == 2) {
									track.parameters.put(pair[0].trim(), pair[1].trim());
								}
							}
						}
						break;
					default:
						break;
				}
			}

			@Override
			public SessionDescription doFinal() {
				return sd;
			}
		};
	}

}
