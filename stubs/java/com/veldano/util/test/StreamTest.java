package com.veldano.util.test;

/**
 * Stand-in for the media server's named stream test.
 */
public abstract class StreamTest {

	protected final String name;

	public StreamTest(String name) {
		this.name = name;
	}

	public abstract void doTest();

}
