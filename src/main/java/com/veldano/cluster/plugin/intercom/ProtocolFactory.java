/*
 * Supplies the intercom codec, returning a new Transformer for each decoder or encoder request, so
 * the instances it returns share no buffering state.
 */
package com.veldano.cluster.plugin.intercom;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class ProtocolFactory implements ProtocolCodecFactory {

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return new Transformer();
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return new Transformer();
	}
}
