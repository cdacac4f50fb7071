/*
 * Serves as a process-wide selector provider whose only own product is a StreamingSelector. Every
 * channel factory method delegates to the system default provider, so those channels report that
 * default provider, not this one. Callers reach the single instance through getInstance(), and
 * ZeroLatencyChannel returns it from provider().
 */
package com.drabenix.xquery.streaming.nio;

import java.io.IOException;
import java.net.ProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;

/**
 * Provider of {@link StreamingSelector}s; channels of other kinds come from the system default
 * provider.
 */
public final class StreamingSelectorProvider extends SelectorProvider {
	/**
	 * Private, so INSTANCE is the only object of this class.
	 */
	private StreamingSelectorProvider() {
	}

	public static StreamingSelectorProvider getInstance() {
		return INSTANCE;
	}

	@Override
	public AbstractSelector openSelector() {
		return new StreamingSelector();
	}

	@Override
	public DatagramChannel openDatagramChannel() throws IOException {
		// SelectorProvider.provider() is looked up on each call and returns the same system-wide
		// default provider for the life of the JVM.
		return SelectorProvider.provider().openDatagramChannel();
	}

	@Override
	public DatagramChannel openDatagramChannel(ProtocolFamily family) throws IOException {
		return SelectorProvider.provider().openDatagramChannel(family);
	}

	@Override
	public Pipe openPipe() throws IOException {
		return SelectorProvider.provider().openPipe();
	}

	@Override
	public ServerSocketChannel openServerSocketChannel() throws IOException {
		return SelectorProvider.provider().openServerSocketChannel();
	}

	@Override
	public SocketChannel openSocketChannel() throws IOException {
		return SelectorProvider.provider().openSocketChannel();
	}

	private static final StreamingSelectorProvider INSTANCE = new StreamingSelectorProvider();
}
