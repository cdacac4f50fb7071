package com.drabenix.xquery.streaming.nio;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * Wraps a key of an underlying selector and reports the
 * {@link SelectableByteChannel} and {@link StreamingSelector} as its channel
 * and selector. Cancelling it also deregisters it from the
 * {@link StreamingSelector}.
 */
public class StreamingSelectionKey extends DelegatingSelectionKey {

	/**
	 * Reported as channel(), so callers see the byte channel, not the socket or zero-latency
	 * channel underneath.
	 */
	private final SelectableByteChannel m_channel;
	private final StreamingSelector m_selector;

	public StreamingSelectionKey(SelectionKey wrapped,
			SelectableByteChannel channel, StreamingSelector selector) {
		super(wrapped);
		m_channel = channel;
		m_selector = selector;
	}

	@Override
	public SelectableChannel channel() {
		return m_channel;
	}

	@Override
	public Selector selector() {
		return m_selector;
	}

	@Override
	public SelectionKey interestOps(int ops) {
		super.interestOps(ops);
		return this;
	}

	@Override
	public void cancel() {
		try {
			super.cancel();
		} finally {
			m_selector.deregister(this);
		}
	}

	public final SelectableByteChannel selectableByteChannel() {
		return m_channel;
	}

	public final StreamingSelector streamingSelector() {
		return m_selector;
	}
}
