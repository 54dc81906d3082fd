package com.veldano.media.sdp;

import java.util.Map;

/**
 * Stand-in for the media server's session description: the session, its metadata (session
 * attributes a=meta:key=value) and one audio and one video track.
 */
public class SessionDescription {

	SDPSession session = new SDPSession("");

	Map<String, Object> metadata;

	SDPTrack audioTrack;

	SDPTrack videoTrack;

	public SessionDescription(String name, SDPTrack audioTrack, SDPTrack videoTrack) {
		this.session = new SDPSession(name);
		this.audioTrack = audioTrack;
		this.videoTrack = videoTrack;
	}

	public SDPSession getSession() {
		return session;
	}

	public Map<String, Object> getMetadata() {
		return metadata;
	}

	public SDPTrack getAudioTrack() {
		return audioTrack;
	}

	public SDPTrack getVideoTrack() {
		return videoTrack;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\n");
		sb.append("s=").append(session.getName()).append("\r\nt=0 0\r\n");
		if (metadata != null) {
			metadata.forEach((k, v) -> sb.append("a=meta:").append(k).append('=').append(v).append("\r\n"));
		}
		if (audioTrack != null) {
			sb.append(audioTrack);
		}
		if (videoTrack != null) {
			sb.append(videoTrack);
		}
		return sb.toString();
	}

}
