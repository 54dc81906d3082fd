/*
 * Turns the intercom byte stream into Pulse frames. decode() keeps the bytes of an incomplete
 * frame in a session attribute and joins them with newly read bytes. It then calls doDecode()
 * repeatedly until no whole frame remains, and writes out each frame it finds as a Pulse. A frame
 * is a header int, the chunk size, the context length, the context and data bytes that the chunk
 * size covers, then a footer int.
 */
package com.veldano.cluster.plugin.intercom;

import com.veldano.cluster.plugin.intercom.model.PatchBay;
import com.veldano.cluster.plugin.intercom.model.Pulse;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transformer extends CumulativeProtocolDecoder implements ProtocolEncoder {

	private static Logger logger = LoggerFactory.getLogger(XLRSocket.class);

	/**
	 * The key is unique to this Transformer instance, so the pending bytes stored under it belong
	 * to this decoder alone.
	 */
	private final AttributeKey bufferKey = new AttributeKey(getClass(), "buffer");

	@Override
	public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		IoBuffer buffer = in;
		boolean usingSessionBuf = false;
		IoBuffer sessionBuf = (IoBuffer) session.getAttribute(bufferKey);
		if (sessionBuf != null) {
			// Appending in place avoids a copy. If the stored buffer can't grow, the else branch
			// copies both parts into a fresh auto-expanding buffer and makes that the session
			// buffer.
			boolean appended = false;
			// Try to append to the session buffer only if it is auto-expanding.
			if (sessionBuf.isAutoExpand()) {
				try {
					sessionBuf.put(in);
					appended = true;
				} catch (IllegalStateException e) {
					// A user called derive() on the session buffer.
				} catch (IndexOutOfBoundsException e) {
					// A user disabled auto-expand.
				}
			}

			if (appended) {
				// The stored buffer is kept in write mode, with its position just after the saved
				// bytes; flip switches it to reading from the first saved byte.
				sessionBuf.flip();
				buffer = sessionBuf;
			} else {
				sessionBuf.flip();
				buffer = IoBuffer.allocate(sessionBuf.remaining() + in.remaining()).setAutoExpand(true);
				buffer.order(sessionBuf.order());
				buffer.put(sessionBuf);
				buffer.put(in);
				buffer.flip();
				session.setAttribute(bufferKey, buffer);
			}
			usingSessionBuf = true;
		} else {
			buffer = in;
		}

		// Each pass must either consume bytes or stop. A true result with an unmoved position is
		// rejected, because otherwise the loop would never end.
		for (;;) {
			int oldPos = buffer.position();
			boolean decoded = doDecode(session, buffer, out);
			if (decoded) {
				if (buffer.position() == oldPos) {
					IllegalStateException e = new IllegalStateException(
						"doDecode() can't return true when buffer is not consumed.");
					logger.error("", e);
					throw e;
				}

				if (!buffer.hasRemaining()) {
					break;
				}
			} else {
				break;
			}
		}

		// Leftover bytes are a partial frame. An auto-expanding session buffer is compacted, which
		// moves its unread bytes to the front and leaves it in write mode for the next append;
		// otherwise the rest is copied into a new stored buffer. With nothing left over, the
		// stored buffer is dropped.
		if (buffer.hasRemaining()) {
			if (usingSessionBuf && buffer.isAutoExpand()) {
				buffer.compact();
			} else {
				storeBuffer(buffer, session);
			}
		} else {
			if (usingSessionBuf) {
				clearBuffer(session);
			}
		}
	}

	/**
	 * Needs at least 20 bytes before trying. Example: an 8-byte password frame has chunk size 12
	 * (4 context plus 8 data) and context length 4, so it spans 12 + 12 + 4 = 28 bytes. With fewer
	 * than 28 bytes remaining, the check fails, the position is restored and decode waits for more
	 * input.
	 */
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		// At least 20 bytes (five ints) required to get some data
		Pulse data = null;
		if (in.remaining() >= (5 * 4)) {
			int p = in.position();
			int rem = in.remaining();
			int header = in.getInt();
			int chunkSize = in.getInt();
			int contextLength = in.getInt();

			// check the header and sizes are sane before continuing
			if (header != PatchBay.HEADER || contextLength < 0 || chunkSize < contextLength || rem - (4 * 4) < chunkSize) {
				in.position(p);
				return false;
			}
			// Whatever the chunk holds beyond the context is payload data. A chunk equal to its
			// context gives an empty data array and skips the read.
			int dataSize = chunkSize - contextLength;
			data = new Pulse(dataSize, contextLength);
			data.header = header;
			data.chunkSize = chunkSize;
			data.contextSize = contextLength;
			in.get(data.context, 0, data.contextSize);
			if (dataSize > 0) {
				in.get(data.data, 0, dataSize);
			}
			data.footer = in.getInt();
			out.write(data);

			return true;
		}
		return false;
	}

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
	}

	private void clearBuffer(IoSession session) {
		logger.info("remove ");
		session.removeAttribute(bufferKey);
	}

	/**
	 * Copies only the unread bytes and leaves the position after them, which is the write-mode
	 * state decode expects when it next appends.
	 */
	private void storeBuffer(IoBuffer remainingBuf, IoSession session) {
		logger.info("store ");
		IoBuffer buffer = IoBuffer.allocate(remainingBuf.capacity()).setAutoExpand(true);
		buffer.order(remainingBuf.order());
		buffer.put(remainingBuf);
		session.setAttribute(bufferKey, buffer);
	}
}
