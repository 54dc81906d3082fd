package com.veldano.server.stream;

import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Output;
import org.red5.io.object.Serializer;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;

/**
 * Stand-in for the media server's stream I/O helpers.
 */
public class VeldaNoIO {

	/**
	 * A data message calling action with the map as its argument, AMF0 encoded.
	 */
	public static IRTMPEvent createNotify(String action, Map<?, ?> data) {
		IoBuffer buf = IoBuffer.allocate(256).setAutoExpand(true);
		Output out = new Output(buf);
		Serializer.serialize(out, action);
		Serializer.serialize(out, data);
		buf.flip();
		return new Notify(buf);
	}

	/**
	 * A copy of an audio, video or data packet with its own buffer and the same timestamp; null
	 * for other packets.
	 */
	public static IRTMPEvent copy(IStreamPacket packet) {
		IoBuffer data = packet.getData().duplicate();
		data.rewind();
		IoBuffer own = IoBuffer.allocate(data.remaining()).put(data).flip();
		IRTMPEvent copy;
		if (packet instanceof VideoData) {
			copy = new VideoData(own);
		} else if (packet instanceof AudioData) {
			copy = new AudioData(own);
		} else if (packet instanceof Notify) {
			copy = new Notify(own);
		} else {
			return null;
		}
		copy.setTimestamp(packet.getTimestamp());
		if (((IRTMPEvent) packet).getHeader() != null) {
			copy.setHeader(((IRTMPEvent) packet).getHeader().clone());
		}
		return copy;
	}

}
