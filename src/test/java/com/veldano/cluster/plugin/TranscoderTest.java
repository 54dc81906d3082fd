/*
 * Starts an origin in a spawned JVM as the ingest and a transcoder in this one, provisions a
 * three-level stream and publishes its source to the transcoder. The test then probes the two
 * smaller variants on the transcoder, and all three streams on the origin, for H.264 video.
 */
package com.veldano.cluster.plugin;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonParser;
import com.veldano.override.internal.ProvisionResolverService;

/**
 * A transcoder in this JVM, its ingest (an origin) in its own, media from ffmpeg: the variants of
 * a provisioned stream exist on the transcoder and, with the source, on the ingest.
 */
public class TranscoderTest {

	static Process origin;

	static int originPort;

	static int transcoderPort;

	@BeforeClass
	public static void startNodes() throws Exception {
		originPort = TestNode.freePort();
		origin = TestNode.spawn("origin", originPort);
		transcoderPort = TestNode.freePort();
		// Passing 1935 leaves the address in the transcoder's cluster.xml unchanged; the ingest is
		// named in the provision instead.
		TestNode.start("transcoder", true, transcoderPort, 1935);
	}

	@AfterClass
	public static void stopOrigin() {
		origin.destroyForcibly();
	}

	@Test
	public void variantsOfAProvisionedStreamArePublishedHereAndToTheIngest() throws Exception {
		// Each level's primaries point at the spawned origin, which makes it the ingest for all
		// three streams.
		String ingest = "\"primaries\":[{\"host\":\"127.0.0.1\",\"port\":" + originPort + "}]";
		// Level 1 is the 320×240 source; levels 2 and 3 halve the size twice, to 160×120 and
		// 80×60, and only level 3 sets a bitrate.
		ProvisionResolverService.provisionCreate(JsonParser.parseString("{\"provisioning\":{\"guid\":\"live/stream1\",\"streams\":["
				+ "{\"context\":\"live\",\"name\":\"stream1\",\"level\":1,\"parameters\":{\"videoWidth\":320,\"videoHeight\":240}," + ingest + "},"
				+ "{\"context\":\"live\",\"name\":\"stream1_2\",\"level\":2,\"parameters\":{\"videoWidth\":160,\"videoHeight\":120}," + ingest + "},"
				+ "{\"context\":\"live\",\"name\":\"stream1_3\",\"level\":3,\"parameters\":{\"videoWidth\":80,\"videoHeight\":60,\"videoBR\":9600}," + ingest + "}]}}")
				.getAsJsonObject());
		// the origin's own start takes its time before it takes publishers
		Thread.sleep(3000);
		Process publisher = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
				"-c:v", "libx264", "-preset", "veryfast", "-tune", "zerolatency", "-g", "25", "-pix_fmt", "yuv420p", "-t", "20", "-f", "flv",
				"rtmp://127.0.0.1:" + transcoderPort + "/live/stream1").inheritIO().start();
		// Gives the transcoder 6 s of the 20 s publish to start its variants before probing.
		Thread.sleep(6000);
		for (String variant : new String[] { "stream1_2", "stream1_3" }) {
			assertTrue(variant, TestNode.probe(transcoderPort, variant).contains("h264"));
		}
		for (String stream : new String[] { "stream1", "stream1_2", "stream1_3" }) {
			assertTrue(stream, TestNode.probe(originPort, stream).contains("h264"));
		}
		publisher.destroy();
	}

}
