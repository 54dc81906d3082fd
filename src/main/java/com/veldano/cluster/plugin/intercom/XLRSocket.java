/*
 * Holds one intercom connection's state and acts on its decoded frames. A handshake frame whose
 * payload matches the shared PASSWORD marks the connection authenticated. A context frame then
 * records which session key this connection feeds, and publish frames are decoded into StreamData
 * and passed to the Monitor registered under that key. Frames whose context isn't exactly 4 bytes,
 * or whose code is unknown, are ignored.
 */
package com.veldano.cluster.plugin.intercom;

import com.veldano.cluster.plugin.intercom.model.PatchBay;
import com.veldano.cluster.plugin.intercom.model.Pulse;
import com.veldano.io.amf.ComDataEvent;
import com.veldano.io.amf.classes.StreamData;

import java.nio.ByteBuffer;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XLRSocket {

	private static Logger logger = LoggerFactory.getLogger(XLRSocket.class);
	
	/**
	 * Shared by all connections. While it is null no handshake can succeed, since equals(null) is
	 * false.
	 */
	public static String PASSWORD;

	private boolean authenticated;

	public void sessionClosed() {
		logger.info("XLR Socket deactivated");
	}
	
	public void sessionOpened() {
		logger.info("XLR Socket activated");
	}

	public void messsageReceived(IoSession session, Object message) {
		logger.debug("XLR Socket messsageReceived {}", message.getClass().getSimpleName());
		if (message instanceof Pulse) {
			Pulse data = (Pulse) message;
			if (data.context.length == 4) {
				int ctx = ByteBuffer.wrap(data.context).getInt();
				switch (ctx) {
					case PatchBay.HANDSHAKE:  //password header
						String pwd = new String(data.data);
						logger.debug("password received");
						// A wrong password doesn't clear an earlier successful handshake.
						if (pwd.equals(PASSWORD)) {
							authenticated = true;
						}
						break;
					case PatchBay.FINDCONTEXT: //context header
						if (!authenticated) {
							logger.warn("context request before password");
							break;
						}
						String msg = new String(data.data);
						logger.debug("find scope {}", msg);
						// Stored on the MINA session rather than in this object; a later context
						// frame replaces the key.
						session.setAttribute("com.veldano.cluster.plugin.intercom.context", msg);

						break;
					case PatchBay.PUBLISHDATA://publish pulse
						if (!authenticated) {
							logger.warn("publish pulse before password");
							break;
						}
						handlePublishPulse(session, data);

						break;
					default:
				}
			}
		}
	}

	/**
	 * If the context, the monitor or a decodable payload is missing, the frame is logged and
	 * dropped. Decode exceptions are caught, so one bad frame doesn't end the session.
	 */
	private void handlePublishPulse(IoSession session, Pulse data) {
		logger.debug("publish pulse received");
		String sessionKey = (String) session.getAttribute("com.veldano.cluster.plugin.intercom.context");
		if (sessionKey != null) {
			Monitor monitor = Monitor.Sessions.get(sessionKey);
			if (monitor != null) {
				try {
					StreamData stream = StreamData.read(data.data);
					if (stream != null) {
						monitor.remoteEvent(ComDataEvent.build(stream));
					} else {
						logger.warn("fail to decode");
					}
				} catch (Exception ex) {
					logger.warn("", ex);
				}
			} else {
				logger.warn("no monitor");
			}
		} else {
			logger.warn("no context");
		}
	}

	public boolean isConnected() {
		return authenticated;
	}
	
}
