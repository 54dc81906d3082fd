package com.veldano.cluster.plugin.intercom.model;

public class Pulse {
	
	public int header = PatchBay.HEADER;
	
	// size includes context length as well
	public int chunkSize = 0;
	public int contextSize = 0;
	
	// context identifier bytes
	public byte[] context = null;
	
	// payload data, variable length
	public byte[] data = null;
	
	public int footer = PatchBay.FOOTER;
	
	/**
	 * Allocates both arrays at the given sizes. chunkSize is their sum, e.g. 10 data bytes and 6
	 * context bytes give 16.
	 */
	public Pulse(int data_size, int context_size) {
		super();
		this.context = new byte[context_size];
		this.chunkSize = context_size + data_size;
		this.contextSize = context_size;
		this.data = new byte[data_size];
	}
	
	public boolean isValid() {

		// check header and footer
		if (header != PatchBay.HEADER || footer != PatchBay.FOOTER) {
			return false;
		}
		
		// check that the chunk size is larger or equal to context size, as we do not have
		// to have any data in the chunk
		if (chunkSize < contextSize) {
			return false;
		}
		
		return true;
	}
}
