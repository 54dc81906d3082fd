package com.veldano.io.amf.classes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Input;
import org.red5.io.amf.Output;
import org.red5.io.object.Deserializer;
import org.red5.io.object.Serializer;

/**
 * Stand-in for the media server's stream data message: a handler name and its arguments,
 * carried as AMF0 values.
 */
public class StreamData {

	private final String method;

	private final Object[] params;

	public StreamData(String method, Object... params) {
		this.method = method;
		this.params = params;
	}

	public static StreamData read(byte[] data) throws Exception {
		IoBuffer buf = IoBuffer.wrap(data);
		Input in = new Input(buf);
		String method = Deserializer.deserialize(in, String.class);
		List<Object> params = new ArrayList<>();
		while (buf.hasRemaining()) {
			params.add(Deserializer.deserialize(in, Object.class));
		}
		return new StreamData(method, params.toArray());
	}

	public static byte[] write(StreamData data) {
		IoBuffer buf = IoBuffer.allocate(256).setAutoExpand(true);
		Output out = new Output(buf);
		Serializer.serialize(out, data.method);
		for (Object param : data.params) {
			Serializer.serialize(out, param);
		}
		buf.flip();
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		return bytes;
	}

	@Override
	public String toString() {
		return method + Arrays.toString(params);
	}

}
