package com.veldano.io.cycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the media server's event log: each event is a log line of its category.
 */
public class CrtcEvent {

	public static final int NodeEvent = 0;

	public static final int BitstreamEvent = 1;

	private static final Logger[] loggers = { LoggerFactory.getLogger("crtc.node"), LoggerFactory.getLogger("crtc.bitstream") };

	public static void Log(int category, String format, Object... args) {
		loggers[category].info(format, args);
	}

}
