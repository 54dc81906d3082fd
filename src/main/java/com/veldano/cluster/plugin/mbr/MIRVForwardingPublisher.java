/*
 * Pushes one stream's media to a remote ingest over an RTMP client on behalf of an owning
 * MIRVSideStream. open or reopen builds the client and submits a connect task to the owner's
 * engine. resultReceived then drives the handshake: a successful connect leads to createStream,
 * and the returned stream id is published under the provision's stream name. onStreamEvent sets
 * the publishing flag once the server reports publish start. Until then publishStreamData only
 * queues messages. The destination, the information and the owner must all be set before open,
 * because open reads all three.
 */
package com.veldano.cluster.plugin.mbr;

import com.veldano.cluster.streams.Ingest;
import com.veldano.cluster.streams.Provision;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.red5.client.net.rtmp.INetStreamEventHandler;
import org.red5.client.net.rtmp.RTMPClient;
import org.red5.io.utils.ObjectMap;
import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.messaging.IMessage;
import org.red5.server.net.rtmp.event.Notify;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MIRVForwardingPublisher implements INetStreamEventHandler, IPendingServiceCallback {
	
	private static Logger log = LoggerFactory.getLogger(MIRVForwardingPublisher.class);

	/**
	 * Messages wait here while publishing is false. They are flushed on the next publishStreamData
	 * call after the flag is set, not at the moment it flips.
	 */
	private ConcurrentLinkedQueue<IMessage> pendingMessages = new ConcurrentLinkedQueue<IMessage>();

	private Provision information;
	
	Ingest destination;
	
	RTMPClient client;
	
	private Number streamId;
	
	/**
	 * Written from the stream event callback and from close, and read in publishStreamData, so
	 * volatile keeps those threads in step.
	 */
	private volatile boolean publishing;
	
	private MIRVSideStream owner;
	
	Object[] arguments;

	public void open(Object[] arguments) {
		// Only open stores the connect arguments; reopen connects without them.
		this.arguments = arguments;
		client = new RTMPClient();
		Map<String, Object> connectionParams = client.makeDefaultConnectionParams(destination.getHost(), destination.getPort(), information.getContextPath());
		connectionParams.put("swfUrl", "app:/Red5-StreamProxy.swf");
		connectionParams.put("pageUrl", "");
		client.setSwfVerification(true);
		client.setStreamEventHandler(this);
		owner.getEngine().submit(new ConnectWithArgsTask(this, connectionParams, this, arguments));
	}

	/**
	 * Replaces the client with a fresh one and submits a plain ConnectTask that carries no stored
	 * arguments.
	 */
	public void reopen() {
		client = new RTMPClient();
		Map<String, Object> connectionParams = client.makeDefaultConnectionParams(destination.getHost(), destination.getPort(), information.getContextPath());
		connectionParams.put("swfUrl", "app:/Red5-StreamProxy.swf");
		connectionParams.put("pageUrl", "");
		client.setSwfVerification(true);
		client.setStreamEventHandler(this);
		owner.getEngine().submit(new ConnectTask(this, connectionParams, this));
	}	
	
	public void close() {
		
		// Clearing the flag first means any later publishStreamData call only queues its message.
		publishing = false;
		client.disconnect();
	}

	
	/**
	 * Synchronized so only one caller drains the queue at a time, which keeps the messages in
	 * order on the client.
	 */
	public synchronized void publishStreamData(IMessage message) {
		// just push it into the queue, we will keep it there until we are ready
		pendingMessages.add(message);
		
		// if we are not ready to publish this, we will need to attempt to publish later
		if (!publishing) {
			return;
		}
		IMessage m = null;
		while ((m = pendingMessages.poll()) != null) {
			client.publishStreamData(streamId, m);
		}
	}

	public Provision getInformation() {
		return information;
	}

	public void setInformation(Provision p) {
		this.information = p;
	}

	public Ingest getDestination() {
		return destination;
	}

	public void setDestination(Ingest destination) {
		this.destination = destination;
	}

	@Override
	public void onStreamEvent(Notify event) {
		log.debug("onStreamEvent: {}", event);
		// The status code is read from the first argument of the notify call, which is cast to an
		// ObjectMap.
		ObjectMap m = (ObjectMap) event.getCall().getArguments()[0];
		String code = (String) m.get("code");
		log.debug("<:{}", code);
		
		if ("NetStream.Publish.Start".equals(code)) {
			publishing = true;
		}
		else if("NetStream.Unpublish.Success".equals(code)) {
			
		}
	}


	@Override
	public void resultReceived(IPendingServiceCall call) {
		String methodName = call.getServiceMethodName();
		log.debug("resultReceived: {}", methodName);
		if ("connect".equals(methodName)) {
			ObjectMap m = (ObjectMap) call.getResult();
			if (m != null) {
				String code = (String) m.get("code");
				log.debug(code);
				// Rejected, failed and closed connects are handed back to the owner; success moves
				// on to createStream, whose result returns to this method.
				if ("NetConnection.Connect.Rejected".equals(code)) {
					owner.forwardRejected(this);
				} else if ("NetConnection.Connect.Success".equals(code)) {
					client.createStream(this);
				} else if ("NetConnection.Connect.Failed".equals(code)) {
					owner.forwardFail(this);
				} else if ("NetConnection.Connect.Closed".equals(code)) {
					owner.forwardClosed(this);
				}
			}
		} else if ("releaseStream".equals(methodName)) {
			//SUPPRESS CHECKSTYLE Have a nothing statement here
		} else if ("createStream".equals(methodName)) {
			Object result = call.getResult();
			if (result instanceof Number) {
				streamId = (Number) result;
				// A mode entry in the provision parameters overrides the default, so mode=record
				// publishes with type record.
				String type = "live"; // live by default
				for (Map.Entry<String, Object> entry : information.getParameters().entrySet()) {
					// if the user set a type, then use it; live, record or append
					if (entry.getKey().equals("mode")) {
						type = entry.getValue().toString();
						log.info("starting in mode {}", type);
						break;
					}
				}
				client.publish(streamId, information.getStreamName(), type, this);
			} else {
				// A result that is not a number gives no stream id to publish to, so the
				// connection is dropped.
				client.disconnect();
			}
		}
	}

	public void setOwner(MIRVSideStream o) {
		this.owner = o;
	}
	
	
	
}
