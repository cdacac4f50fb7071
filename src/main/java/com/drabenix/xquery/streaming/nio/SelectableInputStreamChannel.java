package com.drabenix.xquery.streaming.nio;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.SelectionKey;

/**
 * A {@link ZeroLatencyChannel} that reads the bytes of an {@link InputStream};
 * it supports only read operations.
 */
public class SelectableInputStreamChannel extends ZeroLatencyChannel {

	/**
	 * Wraps the stream in a plain ReadableByteChannel, so reads block for as long as the stream
	 * does.
	 */
	public SelectableInputStreamChannel(InputStream in) {
		super(Channels.newChannel(in));
	}
	
	@Override
	public final int validOps() {
		return SelectionKey.OP_READ;
	}
}
