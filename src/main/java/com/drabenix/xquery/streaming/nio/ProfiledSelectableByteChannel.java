/*
 * Adds read profiling to a delegating byte channel: each read is timed and its byte count
 * recorded, and the totals are reported through getReadTime and getBytesRead.
 */
package com.drabenix.xquery.streaming.nio;

import com.drabenix.util.io.PerformanceTimer;
import com.drabenix.util.io.ProfilableStreamReader;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ProfiledSelectableByteChannel extends
		DelegatingSelectableByteChannel implements ProfilableStreamReader {

	protected final PerformanceTimer m_readTimer = new PerformanceTimer();

	public ProfiledSelectableByteChannel(SelectableByteChannel delegate) {
		super(delegate);
	}

	/**
	 * Override of {@link DelegatingSelectableByteChannel#read(ByteBuffer) read}
	 * that times each read and counts the bytes read.
	 */
	@Override
	public int read(ByteBuffer buffer) throws IOException {
		m_readTimer.begin();
		int read = super.read(buffer);
		// The count passed to end is the raw read result, which can be 0 for a nonblocking read or
		// -1 at end of stream.
		m_readTimer.end(read);
		return read;
	}

	@Override
	public final long getReadTime() {
		return m_readTimer.getTotalTime();
	}

	@Override
	public final long getBytesRead() {
		return m_readTimer.getTotalBytes();
	}
}
