package com.drabenix.xquery.streaming.nio;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * This interface adapts a {@link SocketChannel} for use with a
 * {@link StreamingSelector}.
 */
public interface SocketChannelAdapter extends SelectableChannelAdapter {

	/**
	 * Connection methods match SocketChannel's so callers can use an adapter like a socket.
	 */
	public boolean isConnected();

	public boolean isConnectionPending();

	public boolean connect(SocketAddress remote) throws IOException;

	public boolean finishConnect() throws IOException;

	/**
	 * Loads a document from this channel for the given selected key.
	 */
	public boolean loadDocument(QueryRuntime runtime, SelectionKey selectedKey)
			throws IOException, TLException;

	/**
	 * @return the {@link SocketChannel} underlying the implementation class.
	 */
	public SocketChannel getSocketChannel();
}
