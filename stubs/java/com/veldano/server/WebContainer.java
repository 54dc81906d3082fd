package com.veldano.server;

import java.net.InetSocketAddress;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Stand-in for the media server's web container: serves the given servlets, by path, on the
 * node's HTTP address.
 */
public class WebContainer {

	private String host;

	private int port;

	private Map<String, Class<? extends HttpServlet>> servlets;

	private Server server;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setServlets(Map<String, Class<? extends HttpServlet>> servlets) {
		this.servlets = servlets;
	}

	public void start() throws Exception {
		server = new Server(new InetSocketAddress(host, port));
		ServletContextHandler context = new ServletContextHandler();
		servlets.forEach((path, servlet) -> context.addServlet(servlet, path));
		server.setHandler(context);
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

}
