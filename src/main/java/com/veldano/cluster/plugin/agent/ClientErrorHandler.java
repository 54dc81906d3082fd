/*
 * Client exception hook: logs the error, marks the restreamer disconnected and reports a stream
 * proxy error for its host, port, context and play name.
 */
package com.veldano.cluster.plugin.agent;

import org.red5.client.net.rtmp.ClientExceptionHandler;

class ClientErrorHandler implements ClientExceptionHandler {

	final RestreamerClientFactory factory;

	ClientErrorHandler(RestreamerClientFactory factory) {
		this.factory = factory;
	}

	@Override
	public void handleException(Throwable throwable) {
		ClusterRestreamer.logger.warn("Handle exception", throwable);
		factory.restreamer.connected = false;
		factory.restreamer.handler.streamProxyError(factory.restreamer.host, factory.restreamer.port, factory.restreamer.context, factory.restreamer.playName);

	}

}
