/*
 * RTMP channel that turns shared object messages written to it into cluster broadcasts. Each event
 * in a message maps to a send signature, and if the connector accepts it, that event alone goes
 * out as JSON. The JSON holds the message name, version and persistence flag, and is sent to all
 * nodes via clusterObjects.onSharedObject with the local node id and the connector's full path.
 * Other event kinds are only logged.
 */
package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.ClusterAgent;
import com.veldano.util.JSONConverter;
import com.veldano.util.SendSignature;

import java.util.Collections;
import java.util.Set;

import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.status.Status;
import org.red5.server.so.ISharedObjectEvent;
import org.red5.server.so.SharedObjectMessage;

/**
 * RTMP channel such as for cluster SharedObject messaging
 * 
 */
class SharedObjectChannel extends Channel {

  final ClusterAgent agent;
  
  final SharedObjectConnector connector;
  
  SharedObjectChannel(SharedObjectConnector connector, RTMPConnection conn, int id, ClusterAgent agent) {
    super(conn, id);
    this.connector = connector;
    this.agent = agent;
  }

  @Override
  public void write(IRTMPEvent event) {      
    log.debug("write {} on channel 3", event);
    //end up here on SO event
    if (event instanceof SharedObjectMessage) {
      final SharedObjectMessage message = (SharedObjectMessage) event;
      Set<ISharedObjectEvent> events = message.getEvents();
      // Events are handled one by one in the set's iteration order, and each one leads to at most
      // one broadcast.
      events.forEach(soEvent -> {
          SendSignature sendSignature = null;
          String key = soEvent.getKey();
          switch (soEvent.getType()) {
          //SO_CLIENT_UPDATE_DATA & SO_CLIENT_UPDATE_ATTRIBUTE
          case CLIENT_UPDATE_DATA:
          case CLIENT_UPDATE_ATTRIBUTE:
              // A null key marks an attribute update, so the signature uses the fixed name
              // attributes; the value must be non-null, since toString is called on it.
              if (key != null) {
                // create a send signature
                sendSignature = SendSignature.build(key, soEvent.getValue().toString());
              } else {
                // attribute
                sendSignature = SendSignature.build("attributes", soEvent.getValue().toString());
              }
              break;              
          //SO_CLIENT_SEND_MESSAGE & SO_SERVER_SEND_MESSAGE
          case CLIENT_SEND_MESSAGE: 
          case SERVER_SEND_MESSAGE:
              sendSignature = SendSignature.build(key, soEvent.getValue().toString());
              break;
          // Any other type leaves the signature null, so nothing is sent for it.
          default:
              log.debug("Skipping SO event type: {}", soEvent.getType());
              break;
          }
          if (sendSignature != null) {
              // addSendSignature decides whether this event goes out; when it returns false, no
              // broadcast is made for it here.
              if (connector.addSendSignature(sendSignature)) {
                  // The JSON carries only the current event; the others go out on their own turn.
                  String jsonMessage = JSONConverter.toJson(message.getName(), message.getVersion(), message.isPersistent(), Collections.singleton(soEvent)); 
                  agent.sendToAllNodes("clusterObjects.onSharedObject", new Object[]{connector.localNodeId, connector.fullPath, jsonMessage});
              }
          }
         });
    } else {
      log.info("Ignoring event on channel 3 of type: {}", event.getClass().getName());      
    }
  }

  @Override
  public void sendStatus(Status status) {
    log.debug("sendStatus {} on channel 3", status);
  }

}
