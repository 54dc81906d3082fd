package com.veldano.override.cauldron;

import java.util.LinkedList;

/**
 * Stand-in for the media server's video processing unit: an input access unit or the NAL units
 * that came out, with its time.
 */
public class VideoProcessData {

	public byte[] data;

	public long time;

	public LinkedList<byte[]> processed;

}
