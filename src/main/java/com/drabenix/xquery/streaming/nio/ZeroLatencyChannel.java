/*
 * Wraps a readable byte channel as a selectable channel that is always ready: reads pass straight
 * to the wrapped channel, and closing closes it. Registration with a ZeroLatencySelector goes to
 * that selector's own register(), which calls registered(). That lets isRegistered() later ask the
 * same selector for a live key. m_lock guards the remembered selector and is also the blocking
 * lock.
 */
package com.drabenix.xquery.streaming.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;

/**
 * A channel whose reads never wait for data to arrive (a file, an in-memory stream): it is always
 * ready, and is registered with a {@link ZeroLatencySelector}.
 */
public abstract class ZeroLatencyChannel extends SelectableByteChannel {
	protected ZeroLatencyChannel(ReadableByteChannel channel) {
		m_channel = channel;
	}

	@Override
	public boolean hasZeroLatency() {
		return true;
	}

	public SelectableChannel getSelectableChannel() {
		return this;
	}

	public int read(ByteBuffer dst) throws IOException {
		return m_channel.read(dst);
	}

	@Override
	public SelectionKey register(Selector sel, int ops, Object att) throws ClosedChannelException {
		// Selectors of any other kind go through the inherited registration path.
		if (sel instanceof ZeroLatencySelector)
			return ((ZeroLatencySelector) sel).register(this, ops, att);
		return super.register(sel, ops, att);
	}

	@Override
	public SelectorProvider provider() {
		return StreamingSelectorProvider.getInstance();
	}

	@Override
	public boolean isRegistered() {
		synchronized (m_lock) {
			// Only the selector last registered with is asked, so a key cancelled there, or
			// dropped by its selectNow(), makes this false.
			return m_selector != null && m_selector.keyFor(this) != null;
		}
	}

	@Override
	public SelectionKey keyFor(Selector sel) {
		return sel instanceof ZeroLatencySelector ? ((ZeroLatencySelector) sel).keyFor(this) : null;
	}

	@Override
	public SelectableChannel configureBlocking(boolean block) {
		// Only the flag is stored; reads go to the wrapped channel in the same way in either mode.
		m_blocking = block;
		return this;
	}

	@Override
	public boolean isBlocking() {
		return m_blocking;
	}

	@Override
	public Object blockingLock() {
		return m_lock;
	}

	@Override
	protected void implCloseChannel() throws IOException {
		m_channel.close();
	}

	/**
	 * Remembers the selector the channel was last registered with, for isRegistered().
	 */
	final void registered(ZeroLatencySelector selector) {
		synchronized (m_lock) {
			m_selector = selector;
		}
	}

	private final ReadableByteChannel m_channel;
	private final Object m_lock = new Object();
	private ZeroLatencySelector m_selector;
	private boolean m_blocking = true;
}
