/*
 * Stores the parameters a client sends when it connects to the application as an attribute on that
 * connection, so other code can read them later through getParams. Every other application and
 * room lifecycle callback accepts the event and does nothing. If no attribute was stored,
 * getParams falls back to the connect call parameters of an IConnectorShell connection.
 */
package com.veldano.cluster.plugin;

import com.veldano.server.stream.restreamer.IConnectorShell;

import org.red5.server.adapter.IApplication;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IScope;

/**
 * Application context event handler that keeps the connect parameters on the connection.
 * 
 */
public class AppEventMonitor implements IApplication {

	/**
	 * This is the attribute key that appConnect writes and getParams reads. It is static but not
	 * final, so reassigning it changes the key for both sides.
	 */
	public static String CONNECT_PARAMS = "com.veldano.cluster.plugin.CONNECT_PARAMS";

	@Override
	public boolean appStart(IScope app) {
		return true;
	}

	@Override
	public void appStop(IScope app) {
	}

	@Override
	public boolean appConnect(IConnection conn, Object[] params) {
		// A null params array stores nothing, so getParams later falls through to its shell or
		// null branch.
		if (params != null) {
			conn.setAttribute(CONNECT_PARAMS, params);
		}
		return true;
	}

	@Override
	public void appDisconnect(IConnection conn) {

	}

	@Override
	public boolean appJoin(IClient client, IScope app) {
		return true;
	}

	@Override
	public void appLeave(IClient client, IScope app) {

	}

	@Override
	public boolean roomStart(IScope room) {
		return true;
	}

	@Override
	public void roomStop(IScope room) {

	}

	@Override
	public boolean roomConnect(IConnection conn, Object[] params) {
		return true;
	}

	@Override
	public void roomDisconnect(IConnection conn) {

	}

	@Override
	public boolean roomJoin(IClient client, IScope room) {
		return true;
	}

	@Override
	public void roomLeave(IClient client, IScope room) {

	}

	/**
	 * Checks the stored attribute first, then the shell's own connect parameters, and otherwise
	 * returns null. The attribute is cast back to the Object[] that appConnect stored.
	 */
	public static Object[] getParams(IConnection connection) {
		Object[] params;
		boolean hasParams = connection.hasAttribute(CONNECT_PARAMS);
		if (hasParams) {
			params = (Object[]) connection.getAttribute(CONNECT_PARAMS);
		} else if (connection instanceof IConnectorShell) {
			params = ((IConnectorShell) connection).getConnectCallParams();
		} else {
			params = null;
		}
		return params;
	}
}
