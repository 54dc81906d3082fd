/*
 * Handles the reply to the RTMP connect made by the factory's client. It reads the status code
 * from the result map. A rejection is reported to the handler as a stream proxy error, and success
 * makes the client create a stream whose result goes to SubscribeCallback.
 */
package com.veldano.cluster.plugin.agent;

import org.red5.client.net.rtmp.RTMPClient;
import org.red5.io.utils.ObjectMap;
import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;

class ConnectResultCallback implements IPendingServiceCallback {

	final RestreamerClientFactory factory;

	final RTMPClient client;

	ConnectResultCallback(RestreamerClientFactory factory, RTMPClient client) {
		this.factory = factory;
		this.client = client;
	}

	@Override
	public void resultReceived(IPendingServiceCall call) {

		final ObjectMap<?, ?> map = (ObjectMap<?, ?>) call.getResult();
		final String code = (String) map.get("code");
		ClusterRestreamer.logger.debug(code);

		// Any code other than these two is only logged.
		if ("NetConnection.Connect.Rejected".equals(code)) {

			factory.restreamer.handler.streamProxyError(factory.restreamer.host, factory.restreamer.port, factory.restreamer.context, factory.restreamer.playName);

		} else if ("NetConnection.Connect.Success".equals(code)) {

			client.createStream(new SubscribeCallback(this));

		}

	}

}
