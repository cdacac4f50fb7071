/*
 * Gives stream-descriptor access to a SelectableByteChannel and reports it as a non-input-stream
 * source, classed as a socket channel or not by its latency.
 */
package com.drabenix.xquery.streaming.nio;

import com.drabenix.error.TLException;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamDescriptorSource;

import java.io.Closeable;
import java.io.IOException;

/**
 * A {@link StreamDescriptorSource} backed by a {@link SelectableByteChannel}.
 */
public class SelectableByteChannelSource extends StreamDescriptorSource {

	protected SelectableByteChannel m_source;

	public SelectableByteChannelSource(StreamDescriptor streamDescriptor,
			SelectableByteChannel source) {
		super(streamDescriptor);
		m_source = source;
	}

	@Override
	public final Closeable getCloseable() {
		return m_source;
	}

	@Override
	public final boolean isInputStream() {
		return false;
	}

	@Override
	public final boolean isSocketChannel() {
		// True only for a present channel that is not zero-latency, which is the kind
		// StreamingSelector routes to its system selector.
		return m_source != null && !m_source.hasZeroLatency();
	}

	@Override
	public final boolean isOpen() {
		return m_source != null && m_source.isOpen();
	}

	@Override
	public final void close() throws IOException, TLException {
		try {
			// The stream descriptor does the closing. The field is cleared even if that throws, so
			// afterwards isOpen is false and a repeated close does nothing.
			if (m_source != null)
				m_streamDescriptor.close(m_source);
		} finally {
			m_source = null;
		}
	}
}
