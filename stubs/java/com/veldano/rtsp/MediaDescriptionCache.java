package com.veldano.rtsp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.veldano.media.sdp.SessionDescription;

/**
 * Stand-in for the media server's cache of session descriptions by path and stream.
 */
public class MediaDescriptionCache {

	private static final Map<String, SessionDescription> cache = new ConcurrentHashMap<>();

	public static void setSessionDescription(String path, String stream, SessionDescription sd) {
		cache.put(path + "/" + stream, sd);
	}

	public static SessionDescription getSessionDescription(String path, String stream) {
		return cache.get(path + "/" + stream);
	}

	public static void clearSessionDescription(String path, String stream) {
		cache.remove(path + "/" + stream);
	}

}
