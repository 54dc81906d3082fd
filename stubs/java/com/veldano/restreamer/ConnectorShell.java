package com.veldano.restreamer;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.scope.Scope;
import org.red5.server.stream.IProviderService;

import com.veldano.override.ProStream;
import com.veldano.server.stream.restreamer.IConnectorShell;

/**
 * Stand-in for the media server's server-side publisher: a live stream published in a scope by
 * a connection that has no network peer, into which the caller pushes packets.
 */
public class ConnectorShell extends RTMPConnection implements IConnectorShell {

	private final Object[] connectCallParams;

	private ConnectorShell(IScope scope, Object[] params) {
		super(null);
		this.scope = (Scope) scope;
		this.connectCallParams = params;
	}

	/**
	 * Publishes a live stream of that name in the scope; the caller starts it.
	 */
	public static ProStream Connect2(IScope scope, String name, Object... params) {
		ConnectorShell shell = new ConnectorShell(scope, params);
		ProStream stream = new ProStream();
		stream.setScope(scope);
		stream.setName(name);
		stream.setPublishedName(name);
		stream.setConnection(shell);
		stream.setStreamId(1);
		IProviderService providers = (IProviderService) scope.getContext().getBean(IProviderService.BEAN_NAME);
		providers.registerBroadcastStream(scope, name, stream);
		return stream;
	}

	@Override
	public Object[] getConnectCallParams() {
		return connectCallParams;
	}

	@Override
	public void write(Packet out) {
	}

	@Override
	public void writeRaw(IoBuffer out) {
	}

	@Override
	protected void onInactive() {
	}

}
