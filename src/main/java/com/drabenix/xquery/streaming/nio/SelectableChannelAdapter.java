package com.drabenix.xquery.streaming.nio;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;

/**
 * This interface is a {@link SelectableChannel} adapter type interface. This is
 * because it adapts a {@link ReadableByteChannel} type to an arbitrary
 * {@link SelectableChannel}'s methods.
 * 
 */
public interface SelectableChannelAdapter extends ReadableByteChannel {

	/**
	 * These mirror SelectableChannel's methods so an adapter can be used in places that take a
	 * SelectableChannel.
	 */
	public SelectorProvider provider();

	public int validOps();

	public boolean isRegistered();

	public SelectionKey keyFor(Selector sel);

	public SelectionKey register(Selector sel, int ops, Object att)
			throws ClosedChannelException;

	public SelectableChannel configureBlocking(boolean block)
			throws IOException;

	public boolean isBlocking();

	public Object blockingLock();

	/**
	 * Overloads for StreamingSelector, which routes registration to its zero-latency or
	 * system-default selector.
	 */
	public SelectionKey register(StreamingSelector sel, int ops, Object att)
			throws ClosedChannelException;
	
	public SelectionKey register(StreamingSelector sel, int ops)
	throws ClosedChannelException;
	
	/**
	 * The channel actually registered with the underlying selector, which may differ from this
	 * adapter.
	 */
	public SelectableChannel getSelectableChannel();
	
}
