/*
 * Integer markers shared by the intercom model: a header and a footer that bracket each Pulse,
 * plus three further codes.
 */
package com.veldano.cluster.plugin.intercom.model;

public class PatchBay {
	
	public final static int HEADER = 0x69747263;
	public final static int HANDSHAKE = 0x686E736B;
	public final static int FINDCONTEXT = 0x666E6374;
	public final static int PUBLISHDATA = 0x706C6474;
	public final static int FOOTER = 0x6F766566;
	
}
