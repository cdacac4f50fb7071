/*
 * Subclasses SocketChannel by forwarding each I/O, socket, connection and option call to an inner
 * channel chosen at construction. Closing the wrapper or changing its blocking mode is applied to
 * the inner channel through the selectable-channel hooks, so both channels stay in step.
 */
package com.drabenix.xquery.streaming.nio;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.net.SocketOption;
import java.nio.channels.SocketChannel;
import java.util.Set;

/**
 * The purpose of this class is to make it easier to implement a SocketChannel
 * wrapper (as in a Decorator Design Pattern) around an existing SocketChannel.
 * Simply override a method to handle the decorator behavior (such as intercept
 * input/output data streams)
 * 
 */
public class DelegatingSocketChannel extends SocketChannel {

	/**
	 * Protected and not final, so subclasses can read or replace it; every forwarded call goes to
	 * whatever it currently holds.
	 */
	protected SocketChannel m_socketChannel;

	public DelegatingSocketChannel(SocketChannel socketChannel) {
		// Uses the inner channel's provider, so the wrapper belongs to the same provider as the
		// channel it wraps.
		super(socketChannel.provider());
		m_socketChannel = socketChannel;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		return m_socketChannel.read(dst);
	}

	@Override
	public long read(ByteBuffer[] dsts, int offset, int length)
			throws IOException {
		// Scattering reads go straight to the inner channel, not through read(ByteBuffer), so a
		// subclass that intercepts data must override both read methods; the same applies to the
		// two write methods.
		return m_socketChannel.read(dsts, offset, length);
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		return m_socketChannel.write(src);
	}

	@Override
	public long write(ByteBuffer[] srcs, int offset, int length)
			throws IOException {
		return m_socketChannel.write(srcs, offset, length);
	}

	@Override
	protected void implCloseSelectableChannel() throws IOException {
		// Called once by close(), so closing the wrapper also closes the inner channel.
		m_socketChannel.close();
	}

	@Override
	protected void implConfigureBlocking(boolean block) throws IOException {
		// Reached through configureBlocking, which records the mode on the wrapper; forwarding it
		// keeps the inner channel in the same mode.
		m_socketChannel.configureBlocking(block);
	}

	@Override
	public Socket socket() {
		return m_socketChannel.socket();
	}

	@Override
	public final boolean isConnected() {
		return m_socketChannel.isConnected();
	}

	@Override
	public boolean isConnectionPending() {
		return m_socketChannel.isConnectionPending();
	}

	@Override
	public final boolean connect(SocketAddress remote) throws IOException {
		return m_socketChannel.connect(remote);
	}

	@Override
	public final boolean finishConnect() throws IOException {
		return m_socketChannel.finishConnect();
	}
	
	public final SocketChannel getSocketChannel() {
		return m_socketChannel;
	}

	// The abstract members SocketChannel gained after this class was written, also forwarded.
	@Override
	public SocketChannel bind(SocketAddress local) throws IOException { m_socketChannel.bind(local); return this; }
	/**
	 * Like bind and the shutdown methods, this returns the wrapper rather than the inner channel,
	 * so chained calls stay on the wrapper.
	 */
	@Override
	public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException { m_socketChannel.setOption(name, value); return this; }
	@Override
	public <T> T getOption(SocketOption<T> name) throws IOException { return m_socketChannel.getOption(name); }
	@Override
	public Set<SocketOption<?>> supportedOptions() { return m_socketChannel.supportedOptions(); }
	@Override
	public SocketChannel shutdownInput() throws IOException { m_socketChannel.shutdownInput(); return this; }
	@Override
	public SocketChannel shutdownOutput() throws IOException { m_socketChannel.shutdownOutput(); return this; }
	@Override
	public SocketAddress getRemoteAddress() throws IOException { return m_socketChannel.getRemoteAddress(); }
	@Override
	public SocketAddress getLocalAddress() throws IOException { return m_socketChannel.getLocalAddress(); }
}
