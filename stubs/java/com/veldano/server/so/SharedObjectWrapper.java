package com.veldano.server.so;

import java.util.List;
import java.util.Map;

import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.so.ISharedObject;

import com.google.gson.Gson;

/**
 * Stand-in for the media server's shared-object wrapper: joins a connection to an application's
 * shared object and changes it on the connection's behalf.
 */
public class SharedObjectWrapper {

	private final ISharedObjectCapableConnection conn;

	private final MultiThreadedApplicationAdapter app;

	private final String name;

	private ISharedObject so;

	private SharedObjectWrapper(ISharedObjectCapableConnection conn, MultiThreadedApplicationAdapter app, String name) {
		this.conn = conn;
		this.app = app;
		this.name = name;
	}

	public static SharedObjectWrapper build(ISharedObjectCapableConnection conn, MultiThreadedApplicationAdapter app, String name) {
		return new SharedObjectWrapper(conn, app, name);
	}

	/**
	 * Joins the shared object of the connection's scope, made first when missing.
	 */
	public ISharedObject connect() {
		IConnection connection = (IConnection) conn;
		so = app.getSharedObject(connection.getScope(), name);
		if (so == null && app.createSharedObject(connection.getScope(), name, false)) {
			so = app.getSharedObject(connection.getScope(), name);
		}
		if (so != null) {
			so.addEventListener((IEventListener) conn);
		}
		return so;
	}

	public void close() {
		if (so != null) {
			so.removeEventListener((IEventListener) conn);
			so = null;
		}
	}

	public String getName() {
		return name;
	}

	public int getListenerCount() {
		return so == null ? 0 : so.getStatistics().getActiveListeners();
	}

	public void setProperty(Map<String, Object> map) {
		so.beginUpdate((IEventListener) conn);
		so.setAttributes(map);
		so.endUpdate();
	}

	/**
	 * Sets the attribute, or removes it when the value is null.
	 */
	public void setProperty(String key, Object value) {
		so.beginUpdate((IEventListener) conn);
		if (value == null) {
			so.removeAttribute(key);
		} else {
			so.setAttribute(key, value);
		}
		so.endUpdate();
	}

	public void clear() {
		so.clear();
	}

	public void send(String method, List<?> params) {
		so.beginUpdate((IEventListener) conn);
		so.sendMessage(method, params);
		so.endUpdate();
	}

	public String serializeData() {
		return new Gson().toJson(so.getAttributes());
	}

}
