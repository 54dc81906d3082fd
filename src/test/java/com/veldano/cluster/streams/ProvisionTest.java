/*
 * Checks two things about Provision. First, makeGuid drops slashes around the context before
 * joining it to the stream name. Second, a provision read from JSON, written back with toJson and
 * read again keeps every field, and its parameters keep their number types.
 */
package com.veldano.cluster.streams;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.google.gson.JsonParser;

public class ProvisionTest {

	@Test
	public void guidIgnoresSlashesAroundTheContext() {
		// Both the leading and the trailing slash of the context are dropped; the next line shows
		// that an inner slash, as in live/room, is kept.
		assertEquals("live/stream1", Provision.makeGuid("/live/", "stream1"));
		assertEquals("live/room/stream1", Provision.makeGuid("live/room", "stream1"));
	}

	@Test
	public void jsonRoundTripKeepsWholeNumbersAsIntegers() {
		String json = "{\"guid\":\"live/stream1\",\"context\":\"live\",\"name\":\"stream1_2\",\"level\":2,"
				+ "\"parameters\":{\"videoWidth\":320,\"videoHeight\":180,\"qos\":2.5},"
				+ "\"primaries\":[{\"host\":\"127.0.0.1\",\"port\":19350}]}";
		Provision p = Provision.fromJson(JsonParser.parseString(json).getAsJsonObject());
		// Reads the JSON that toJson wrote, so each assertion below checks the full round trip
		// rather than the first parse.
		Provision back = Provision.fromJson(JsonParser.parseString(p.toJson()).getAsJsonObject());
		assertEquals("live/stream1", back.getGuid());
		assertEquals("live", back.getContextPath());
		assertEquals("stream1_2", back.getStreamName());
		assertEquals(2, back.getQualityLevel());
		// The value 320, written without a fraction, must come back as an Integer rather than a
		// Double, while 2.5 on the next line stays a Double.
		assertEquals(Integer.valueOf(320), back.getParameters().get("videoWidth"));
		assertEquals(Double.valueOf(2.5), back.getParameters().get("qos"));
		assertEquals(19350, back.getPrimaries().get(0).getPort());
		// The input has no secondaries key, so the list is expected to stay null after the round
		// trip rather than become empty.
		assertEquals(null, back.getSecondaries());
	}

}
