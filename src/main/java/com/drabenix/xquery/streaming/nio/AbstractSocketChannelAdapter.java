/*
 * Adapts one SocketChannel to the SelectableByteChannel type by forwarding selection, blocking,
 * connection and read calls to it, so a socket can be handled by StreamingSelector alongside other
 * byte channels. The socket is fixed at construction and is exposed both as the selectable channel
 * and as the socket channel. Concrete subclasses still have to supply loadDocument from
 * SocketChannelAdapter.
 */
package com.drabenix.xquery.streaming.nio;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;

public abstract class AbstractSocketChannelAdapter extends
		SelectableByteChannel implements SocketChannelAdapter {

	protected final SocketChannel m_socketChannel;

	public AbstractSocketChannelAdapter(SocketChannel socketChannel) {
		m_socketChannel = socketChannel;
	}

	@Override
	protected void implCloseChannel() throws IOException {
		// Runs once from close(); the null check lets an adapter built without a socket still be
		// closed.
		if (m_socketChannel != null)
			m_socketChannel.close();
	}

	@Override
	public SelectorProvider provider() {
		return m_socketChannel.provider();
	}

	@Override
	public int validOps() {
		return m_socketChannel.validOps();
	}

	@Override
	public boolean isRegistered() {
		return m_socketChannel.isRegistered();
	}

	@Override
	public SelectionKey keyFor(Selector sel) {
		return m_socketChannel.keyFor(sel);
	}

	@Override
	public SelectionKey register(Selector sel, int ops, Object att)
			throws ClosedChannelException {
		// A StreamingSelector receives this adapter itself, registers the inner socket with its
		// system selector and returns a key wrapper naming this adapter as the channel. Any other
		// JDK selector gets the raw socket and returns its own key. Other Selector types are
		// rejected.
		if (sel instanceof StreamingSelector)
			return ((StreamingSelector) sel).register((SocketChannelAdapter) this, ops, att);
		else if (sel instanceof AbstractSelector)
			return m_socketChannel.register(sel, ops, att);
		else
			throw new UnsupportedOperationException();
	}

	@Override
	public boolean isBlocking() {
		return m_socketChannel.isBlocking();
	}

	@Override
	public Object blockingLock() {
		return m_socketChannel.blockingLock();
	}

	@Override
	public SelectableChannel configureBlocking(boolean block)
			throws IOException {
		// The result of the socket's call is dropped and this adapter is returned, so chained
		// calls stay on the adapter.
		m_socketChannel.configureBlocking(block);
		return this;
	}

	@Override
	public boolean hasZeroLatency() {
		// Always false, so StreamingSelector routes this adapter to its system selector and
		// SelectableByteChannelSource reports it as a socket channel.
		return false;
	}

	public SelectableChannel getSelectableChannel() {
		// Returns the same socket as getSocketChannel; StreamingSelector uses this getter when it
		// registers the adapter.
		return m_socketChannel;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		return m_socketChannel.read(dst);
	}

	public final Socket socket() {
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

	/**
	 * Final, like socket and isConnected, so subclasses cannot intercept connection setup.
	 */
	@Override
	public final boolean connect(SocketAddress remote) throws IOException {
		return m_socketChannel.connect(remote);
	}

	@Override
	public boolean finishConnect() throws IOException {
		return m_socketChannel.finishConnect();
	}
	
	public final SocketChannel getSocketChannel() {
		return m_socketChannel;
	}
}
