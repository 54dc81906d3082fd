package com.veldano.override.cauldron;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the media server's native video processor (a transcoder that is not
 * rebuilt here). Each open processor keeps the output levels it was set up with; write hands
 * every input access unit, unchanged, to receiveVideo(level, sequence, data) of the receiver for
 * each level, with its timecode as the sequence, so every output carries the source's pictures.
 */
public class PreprocessorLoader {

	private static Logger log = LoggerFactory.getLogger(PreprocessorLoader.class);

	private static final AtomicLong handles = new AtomicLong();

	private final Map<Long, Set<Integer>> levels = new ConcurrentHashMap<>();

	public PreprocessorLoader(String processorClassName) throws Exception {
		log.info("Video processor {} stands in as a pass-through", processorClassName);
	}

	public long open(int outputs) {
		long handle = handles.incrementAndGet();
		levels.put(handle, new TreeSet<>());
		return handle;
	}

	public void apply(int streamOffset, String property, String value, long pointer) {
		Set<Integer> set = levels.get(pointer);
		if (set != null) {
			set.add(streamOffset);
		}
	}

	public void start(long pointer) {
		log.info("Processor {} started for levels {}", pointer, levels.get(pointer));
	}

	public void close(long pointer) {
		levels.remove(pointer);
	}

	public void write(Object receiver, long timecode, byte[] videoData, long pointer) {
		Set<Integer> set = levels.get(pointer);
		if (set == null) {
			return;
		}
		try {
			Method receive = receiver.getClass().getMethod("receiveVideo", int.class, int.class, ByteBuffer.class);
			for (int level : set) {
				receive.invoke(receiver, level, (int) timecode, ByteBuffer.wrap(videoData));
			}
		} catch (Exception e) {
			log.warn("Output failed", e);
		}
	}

}
