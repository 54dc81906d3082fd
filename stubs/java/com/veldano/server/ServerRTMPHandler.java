package com.veldano.server;

import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.RTMPHandler;
import org.red5.server.net.rtmp.event.Ping;
import org.red5.server.net.rtmp.message.Header;

/**
 * Stand-in for the media server's RTMP handler: Red5's own, which also answers the ping of a
 * connection's other end, such as a cluster link's, with a pong carrying the ping's time.
 */
public class ServerRTMPHandler extends RTMPHandler {

	@Override
	protected void onPing(RTMPConnection conn, Channel channel, Header source, Ping ping) {
		if (ping.getEventType() == Ping.PING_CLIENT) {
			conn.ping(new Ping(Ping.PONG_SERVER, ping.getValue2()));
		} else {
			super.onPing(conn, channel, source, ping);
		}
	}

}
