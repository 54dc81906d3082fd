/*
 * RTMP channel that only logs. Writes and status messages are reported at debug level with the
 * channel number, and this class never passes them on to the connection.
 */
package com.veldano.cluster.plugin.agent;

import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.status.Status;

/**
 * RTMP channel
 */
class LoggingChannel extends Channel {

    final SharedObjectConnector connector;
    
    final int channelNumber;
    
    final int initialChannelId;
    
    LoggingChannel(SharedObjectConnector connector, RTMPConnection conn, int id, int initialChannelId) {
        super(conn, id);
        this.connector = connector;
        this.initialChannelId = initialChannelId;
        // channelNumber always equals initialChannelId; the id given to the superclass may differ,
        // and only channelNumber appears in the log lines.
        this.channelNumber = this.initialChannelId;
    }

    @Override
    public void write(IRTMPEvent event) {      
      log.debug("write on channel: {} event: {}", channelNumber, event);
    }

    @Override
    public void sendStatus(Status status) {
      log.debug("status on channel: {} event: {}", channelNumber, status);
    }

}
