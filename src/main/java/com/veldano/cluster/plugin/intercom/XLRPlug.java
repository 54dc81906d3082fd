/*
 * Sends intercom frames to another node over a plain blocking socket. A caller opens the
 * connection, sends the password with handshake(), names the target session with findContext(),
 * then pushes stream data with broadcast(). The receiving XLRSocket ignores context and data
 * frames until the password has been accepted. Every frame carries a header, a chunk size of 4
 * plus the payload length, a context length of 4, a 4-byte context code, the payload and a footer.
 */
package com.veldano.cluster.plugin.intercom;

import com.veldano.cluster.plugin.intercom.model.PatchBay;
import com.veldano.io.amf.ComDataEvent;
import com.veldano.io.amf.classes.StreamData;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.red5.server.api.event.IEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XLRPlug {
	private static Logger logger = LoggerFactory.getLogger(XLRPlug.class);

	private Socket socket;

	private String host = "192.168.0.152";

	private int port = 1954;

	private OutputStream output;

	/**
	 * Connection failures are only logged; output then stays unset, so every later send returns
	 * without writing.
	 */
	public void open(String host, int port) {
		this.host = host;
		this.port = port;

		try {
			socket = new Socket(host, port);
			output = socket.getOutputStream();
		} catch (Exception ex) {
			logger.warn("Open exception", ex);
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void handshake(String password) {
		if (output == null) {
			return;
		}

		// The frame is 20 bytes plus the password bytes, and it must fit in the 1024-byte buffer.
		// Flip and the copy below send only the bytes actually written.
		byte[] content = password.getBytes();
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.putInt(PatchBay.HEADER);// header
		buffer.putInt(content.length + 4);
		buffer.putInt(0x00000004);
		buffer.putInt(PatchBay.HANDSHAKE);// password context

		buffer.put(content);

		buffer.putInt(PatchBay.FOOTER); // footer

		buffer.flip();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		try {
			output.write(data, 0, data.length);
		} catch (IOException ex) {
			logger.warn("Handshake exception", ex);
		}
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Names the session key that the receiver will look up in Monitor.Sessions for later data
	 * frames from this connection.
	 */
	public void findContext(String context) {
		if (output == null) {
			return;
		}

		byte[] content = context.getBytes();
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.putInt(PatchBay.HEADER);// header
		buffer.putInt(4 + content.length);
		buffer.putInt(0x00000004);
		buffer.putInt(PatchBay.FINDCONTEXT); // scope context

		buffer.put(content);

		buffer.putInt(PatchBay.FOOTER); // footer
		buffer.flip();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		try {
			output.write(data, 0, data.length);
		} catch (IOException ex) {
			logger.warn("Write exception", ex);
		}
	}

	public void broadcast(IEvent event) {
		// Only a ComDataEvent carries StreamData to forward; other events are logged and dropped.
		if (output == null || ! (event instanceof ComDataEvent)) {
			logger.error("no out-pipe {}", event.getObject());
			return;
		}

		StreamData data = (StreamData) ((ComDataEvent) event).getObject();
		if (data == null) {
			logger.error("fail to set object");
			return;
		}

		byte[] content = StreamData.write(data);
		// Sized exactly for the frame: four header ints, the payload and the footer, so a 100-byte
		// payload gives 120 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + 4 + 4 + content.length + 4);
		buffer.putInt(PatchBay.HEADER);// header
		buffer.putInt(0x00000004 + content.length);
		buffer.putInt(0x00000004);
		buffer.putInt(PatchBay.PUBLISHDATA);// publish pulse context
		buffer.put(content);
		buffer.putInt(PatchBay.FOOTER); // footer
		buffer.flip();
		byte[] pack = new byte[buffer.remaining()];
		buffer.get(pack);
		buffer.clear();
		buffer = null;
		try {
			output.write(pack, 0, pack.length);
		} catch (IOException ex) {
			logger.warn("Broadcast exception", ex);
		}
	}

}
