/*
 * Runs the TCP listener that receives intercom frames from other nodes. start() wires a MINA
 * acceptor: its filter chain decodes bytes into frames through ProtocolFactory and passes them to
 * a Transitor, which gives each connection its own XLRSocket. stop() unbinds the acceptor. A
 * failed bind is only logged, which leaves the acceptor unbound.
 */
package com.veldano.cluster.plugin.intercom;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Intercom {
	private static Logger logger = LoggerFactory.getLogger(Intercom.class);

	private static ExecutorService executor = Executors.newCachedThreadPool();

	private NioSocketAcceptor acceptor;

	/**
	 * Number of NIO processor threads the acceptor spreads sessions over; start() reads it once.
	 */
	private int processorCount = 4;

	/**
	 * Port to listen on; XLRPlug defaults to the same port when sending.
	 */
	private int port = 1954;

	
	public void start() {
		Transitor ioHandler = new Transitor();

		// Set up the event pipeline factory.
		ProtocolCodecFilter ghostFilter = new ProtocolCodecFilter(new ProtocolFactory());
		DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
		// The codec filter comes first, so the handler receives decoded Pulse objects rather than
		// raw buffers.
		chain.addFirst("codecFilter", ghostFilter);
		// setup the acceptor
		acceptor = new NioSocketAcceptor(processorCount);
		acceptor.setFilterChainBuilder(chain);
		acceptor.setCloseOnDeactivation(true);
		acceptor.setBacklog(8);
		acceptor.setHandler(ioHandler);
		acceptor.setReuseAddress(true);
		SocketSessionConfig sessionConf = acceptor.getSessionConfig();
		sessionConf.setReuseAddress(true);
		sessionConf.setTcpNoDelay(true);
		sessionConf.setSendBufferSize(65535);
		sessionConf.setReceiveBufferSize(65535);
		sessionConf.setMaxReadBufferSize(0xFFFFFF);
		try {
			acceptor.bind(new InetSocketAddress(port));
		} catch (IOException ex) {
			logger.warn("", ex);
		}
	}

	public void stop() {
		if (acceptor != null) {
			acceptor.unbind();
			// dispose(false) returns without waiting for the processors to finish. The executor is
			// static, so shutting it down here affects every Intercom instance.
			acceptor.dispose(false);
		}
		
		executor.shutdown();
	}

	
}
