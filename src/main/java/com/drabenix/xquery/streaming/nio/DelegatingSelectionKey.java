/*
 * Wraps an existing SelectionKey and forwards validity, cancellation, interest and ready
 * operations to it. Subclasses can then replace single answers such as channel() or selector(),
 * while the wrapped key keeps the real state.
 */
package com.drabenix.xquery.streaming.nio;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class DelegatingSelectionKey extends SelectionKey {

	private final SelectionKey m_wrapped;

	public DelegatingSelectionKey(SelectionKey wrapped) {
		m_wrapped = wrapped;
	}

	@Override
	public SelectableChannel channel() {
		return m_wrapped.channel();
	}

	@Override
	public Selector selector() {
		return m_wrapped.selector();
	}

	@Override
	public boolean isValid() {
		return m_wrapped.isValid();
	}

	@Override
	public void cancel() {
		m_wrapped.cancel();
	}

	@Override
	public int interestOps() {
		return m_wrapped.interestOps();
	}

	@Override
	public SelectionKey interestOps(int ops) {
		// Returns this wrapper rather than the wrapped key, so chained calls keep seeing the
		// subclass overrides.
		m_wrapped.interestOps(ops);
		return this;
	}

	@Override
	public int readyOps() {
		return m_wrapped.readyOps();
	}

	/**
	 * @return The underlying {@link SelectionKey}
	 */
	public SelectionKey getSelectionKey() {
		return m_wrapped;
	}
}
