package com.veldano.override.cauldron;

/**
 * Stand-in for the media server's video output setup: the parameter sets of one output.
 */
public class VideoProcessSetup {

	public byte[] sps;

	public byte[] pps;

}
