package com.veldano.cluster.plugin;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.messaging.PipeConnectionEvent.EventType;
import org.slf4j.Logger;

/**
 * Checks whether a broadcast stream is still live and tracks how long it has been inactive.
 */
public class OriginStreamChecker implements Runnable, IPipeConnectionListener {

  private static Logger log = Red5LoggerFactory.getLogger(OriginStreamChecker.class, "Cluster");

  private String stream;
  private IScope scope;
  private long lastActive = 0L;
  private ISourceCheck handler;
  public boolean running = true;
  private IConnection connection;
  private IBroadcastScope broadcastScope;

  public OriginStreamChecker(IScope scope, String stream, IConnection conn) {
    log.debug("OriginStreamChecker {}/{}", scope.getName(), stream);
    this.scope = scope;
    this.stream = stream;
    this.connection = conn;
  }

  public boolean isDry() {
    long now = System.currentTimeMillis();
    // A zero stamp means no activity has been recorded yet, so the first call starts the clock and
    // returns false.
    if (lastActive == 0L) {
      lastActive = now;
    }
    log.debug("isDry? {}  seconds: {}", stream, (now - lastActive) / 1000);
    // Dry means more than 120000 ms (two minutes) without recorded activity; exactly two minutes
    // still counts as live.
    if (now - lastActive > (1000 * 60 * 2)) {
      return true;
    } else {
      return false;
    }
  }

  public void run() {
    log.debug("run {}", stream);
    try {
      // Waits two seconds before looking up the broadcast scope; if interrupted, it returns
      // without touching the listing.
      Thread.sleep(2000);
    } catch (InterruptedException e) {
      e.printStackTrace();
      return;
    }
    log.debug("Check for broadcast stream life...");
    broadcastScope = (IBroadcastScope) scope.getBasicScope(ScopeType.BROADCAST, stream);
    if (broadcastScope != null) {
      log.debug("Got the scope...");
      // The listener is registered before the checks below, so a later provider disconnect reaches
      // this checker; a check that drops the checker removes it again.
      broadcastScope.addPipeConnectionListener(this);
      // if stream is unpublished..
      if (broadcastScope.getClientBroadcastStream() == null) {
        log.warn("Currently no such broadcast stream");
        broadcastScope.removePipeConnectionListener(this);
        // setHandler must be called before run, since every removal path calls the handler.
        handler.removeListing(this);
        return;
      }
      // or if there is no provider or connection
      if (broadcastScope.getClientBroadcastStream().getProvider() == null
          || broadcastScope.getClientBroadcastStream().getConnection() == null) {
        log.warn("Currently stream has no pipe or connection");
        broadcastScope.removePipeConnectionListener(this);
        handler.removeListing(this);
        return;
      }
      // must be active
      log.debug("Found stream {}", stream);
      // Records activity so isDry measures from this moment.
      lastActive = System.currentTimeMillis();
    } else {
      log.debug("Cannot find scope...");
      handler.removeListing(this);
    }
  }

  public void stop() {
    log.debug("Stop");
    try {
      if (connection != null) {
        // Only connections whose connect params carry this key are closed; others are just
        // released.
        if (connection.getConnectParams().containsKey("cluster-restreamer-name")) {
          connection.close();
        }
        connection = null;
      }
    } catch (Exception e) {
      ;
    }
    // Reached even if closing throws, since the exception is swallowed.
    running = false;
  }

  public void setHandler(ISourceCheck handler) {
    this.handler = handler;
  }

  public String getStream() {
    return stream;
  }

  public void setStream(String stream) {
    this.stream = stream;
  }

  public IScope getParent() {
    return scope;
  }

  public void setParent(IScope parent) {
    this.scope = parent;
  }

  @Override
  public String toString() {
    return String.format("OriginStreamChecker %s:%s", scope.getName(), stream);
  }

  @Override
  public void onPipeConnectionEvent(PipeConnectionEvent event) {
    // Other pipe events are ignored; only a provider disconnect ends tracking.
    if (event.getType() == EventType.PROVIDER_DISCONNECT) {
      log.debug("Stopping and removing self {}{}", scope.getContextPath(), stream);
      if(broadcastScope != null){
        broadcastScope.removePipeConnectionListener(this);
      }
      handler.removeListing(this);
      stop();
    }
  }

}
