/*
 * Wraps another SelectableByteChannel and forwards every channel, selection and socket operation
 * to it, so a subclass can override single calls such as read while the delegate stays the real
 * channel. Closing this wrapper closes the delegate. The socket methods cast the delegate to
 * SocketChannelAdapter, so they work only when the delegate implements that interface.
 */
package com.drabenix.xquery.streaming.nio;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;

public class DelegatingSelectableByteChannel extends SelectableByteChannel
		implements SocketChannelAdapter {

	/**
	 * Set once in the constructor; every method reads through it.
	 */
	private SelectableByteChannel m_delegate;

	public DelegatingSelectableByteChannel(SelectableByteChannel delegate) {
		m_delegate = delegate;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		return m_delegate.read(dst);
	}

	@Override
	protected void implCloseChannel() throws IOException {
		// Invoked once by close(), so closing the wrapper also closes the delegate.
		m_delegate.close();
	}

	@Override
	public SelectorProvider provider() {
		return m_delegate.provider();
	}

	@Override
	public int validOps() {
		return m_delegate.validOps();
	}

	@Override
	public boolean isRegistered() {
		return m_delegate.isRegistered();
	}

	@Override
	public SelectionKey keyFor(Selector sel) {
		return m_delegate.keyFor(sel);
	}

	@Override
	public SelectionKey register(Selector sel, int ops, Object att)
			throws ClosedChannelException {
		// Registration is handed to the delegate, so the channel that a StreamingSelector records
		// for the key comes from the delegate's register and not from this wrapper.
		return m_delegate.register(sel, ops, att);
	}

	@Override
	public boolean isBlocking() {
		return m_delegate.isBlocking();
	}

	@Override
	public Object blockingLock() {
		return m_delegate.blockingLock();
	}

	@Override
	public SelectableChannel configureBlocking(boolean block)
			throws IOException {
		// Returns whatever the delegate returns, so callers may get the delegate rather than this
		// wrapper back.
		return m_delegate.configureBlocking(block);
	}

	@Override
	public boolean hasZeroLatency() {
		// Forwarded so that StreamingSelector picks the same underlying selector it would pick for
		// the delegate.
		return m_delegate.hasZeroLatency();
	}

	@Override
	public final SelectableChannel getSelectableChannel() {
		return m_delegate.getSelectableChannel();
	}

	@Override
	public final boolean isConnected() {
		// Throws ClassCastException if the delegate is not a SocketChannelAdapter; the same holds
		// for every socket method below.
		return ((SocketChannelAdapter) m_delegate).isConnected();
	}

	@Override
	public boolean isConnectionPending() {
		return ((SocketChannelAdapter) m_delegate).isConnectionPending();
	}

	@Override
	public final boolean connect(SocketAddress remote) throws IOException {
		return ((SocketChannelAdapter) m_delegate).connect(remote);
	}

	@Override
	public boolean finishConnect() throws IOException {
		return ((SocketChannelAdapter) m_delegate).finishConnect();
	}

	@Override
	public boolean loadDocument(QueryRuntime runtime, SelectionKey key)
			throws IOException, TLException {
		return ((SocketChannelAdapter) m_delegate).loadDocument(runtime, key);
	}
	
	public final SocketChannel getSocketChannel() {
		return ((SocketChannelAdapter) m_delegate).getSocketChannel();
	}
}
