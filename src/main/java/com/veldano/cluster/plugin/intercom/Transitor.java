/*
 * Connects MINA session events to per-connection XLRSocket state. Each new session gets its own
 * XLRSocket, stored as a session attribute, and later close and message events are forwarded to
 * that same instance, so authentication is tracked per connection.
 */
package com.veldano.cluster.plugin.intercom;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class Transitor extends IoHandlerAdapter {
	
	public static final String TAG = XLRSocket.class.getName();
	
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
		XLRSocket xlrSocket = new XLRSocket();
		session.setAttribute(TAG, xlrSocket);
		xlrSocket.sessionOpened();
	}
	
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
		if (session.containsAttribute(TAG)) {
			XLRSocket xlrSocket = (XLRSocket) session.getAttribute(TAG);
			xlrSocket.sessionClosed();
		}
	}
	
	
	@Override
	public void messageReceived(IoSession session, Object message) {
		if (session.containsAttribute(TAG)) {
			XLRSocket xlrSocket = (XLRSocket) session.getAttribute(TAG);
			xlrSocket.messsageReceived(session, message);
		}
	}

}
