package com.drabenix.xquery.streaming.nio;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * A readable {@link SelectableChannel} that can only be registered with a
 * {@link StreamingSelector}; registering it with any other {@link Selector}
 * throws {@link UnsupportedOperationException}.
 */
public abstract class SelectableByteChannel extends SelectableChannel
		implements SelectableChannelAdapter {

	/**
	 * Channels of this type are registered only via StreamingSelector, which routes them by
	 * hasZeroLatency.
	 */
	protected SelectableByteChannel() {
		super();
	}

	@Override
	public SelectionKey register(Selector sel, int ops, Object att)
			throws ClosedChannelException {
		// Other selectors cannot tell this custom channel type apart, so they are rejected here
		// instead of being given an unknown channel.
		if (!(sel instanceof StreamingSelector))
			throw new UnsupportedOperationException();
		return register((StreamingSelector) sel, ops, att);
	}

	/**
	 * When this returns <code>true</code>, the {@link StreamingSelector}
	 * registers the channel given by {@link #getSelectableChannel()} with its
	 * {@link ZeroLatencySelector}; otherwise it registers it with its
	 * system-default {@link Selector}.
	 * 
	 * @return <code>true</code> if this channel can be handed to {@link ZeroLatencySelector}; default is <code>false</code>
	 */
	public boolean hasZeroLatency() {
		return false;
	}

	/**
	 * Registers this channel with the given {@link StreamingSelector}.
	 * 
	 * @see StreamingSelector#register(SelectableByteChannel, int, Object)
	 */
	public SelectionKey register(StreamingSelector sel, int ops, Object att)
			throws ClosedChannelException {
		return sel.register(this, ops, att);
	}

	/**
	 * Same as the three-argument form with no attachment.
	 */
	public SelectionKey register(StreamingSelector sel, int ops)
			throws ClosedChannelException {
		return register(sel, ops, null);
	}
}
