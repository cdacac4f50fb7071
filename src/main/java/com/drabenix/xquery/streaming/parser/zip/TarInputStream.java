/*
 * Reads a tar archive one entry at a time. getNextEntry skips whatever is left of the previous
 * entry and its padding, reads the next 512-byte header block into a single TarHeader, and sets
 * the count of data bytes left from that header. The read methods then return only that entry's
 * data and report end of stream once the count reaches zero. The same header object is returned on
 * every call, so each call to getNextEntry overwrites the entry returned before it.
 */
package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

public class TarInputStream extends InputStream implements CompoundInputStream {

	private final InputStream m_inputStream;
	private final byte[] m_read;
	private TarHeader m_entry;
	/**
	 * Bytes of the current entry's data not yet returned; the read methods reduce it and
	 * getNextEntry skips the rest.
	 */
	private long m_remaining;
	/**
	 * Zero bytes after the data, e.g. size 700 gives 700 & 511 = 188, pad 324, while size 1024
	 * gives 0 through the outer mask.
	 */
	private long m_pad;

	public TarInputStream(final InputStream inputStream) {
		m_inputStream = inputStream;
		m_read = new byte[512];
		m_entry = new TarHeader(this);
	}

	@Override
	public CompoundStreamEntry getNextEntry() throws IOException {

		// skip the rest of previous entry
		if (m_remaining > 0 || m_pad > 0) {
			// Skips unread data and padding together so the next read starts on a header block.
			// Short skips are repeated until the whole amount is consumed or the stream ends.
			long toSkip = m_remaining + m_pad;
			while (toSkip > 0) {
				long skipped = m_inputStream.skip(toSkip);
				// skip may return 0 without reaching the end, so one read() tells a stalled skip
				// from true end of stream.
				if (skipped <= 0) {
					if (m_inputStream.read() < 0) {
						break;
					}
					skipped = 1;
				}
				toSkip -= skipped;
			}
			m_remaining = 0;
			m_pad = 0;
		}

		m_entry.clear();
		while (m_entry.isEmpty()) {
			int read = m_inputStream.read(m_read);
			// fill the whole 512-byte header block
			while (read > 0 && read < m_read.length) {
				final int read2 = m_inputStream.read(m_read, read, m_read.length - read);
				// EOF
				if (read2 <= 0) {
					break;
				}
				read += read2;
			}
			// No bytes at all is a clean end of the archive and yields null; a partial header
			// block is treated as corruption.
			if (read <= 0) {
				break;
			} else if (read != m_read.length) {
				throw new StreamCorruptedException("Truncated");
			}
			m_entry.update(m_read);
			// An empty header ends the archive, leaving the counts at zero so read returns -1.
			if (m_entry.isEmpty()) {
				break;
			} else {
				m_remaining = m_entry.getSize();
				// entry data is padded up to the next 512-byte boundary
				m_pad = (512 - (m_remaining & 0x1ff)) & 0x1ff;
			}
		}

		return m_entry.isEmpty() ? null : m_entry;
	}

	@Override
	public CompoundStreamEntry getEntry(String name) throws IOException {
		CompoundStreamEntry entry = getNextEntry();
		// Scanning consumes every entry it passes; if no name matches it returns null with the
		// archive read to its end.
		while (entry != null && !entry.getName().equals(name)) {
			entry = getNextEntry();
		}
		return entry;
	}

	@Override
	public InputStream asInputStream() {
		return this;
	}

	@Override
	public boolean isRandomAccess() {
		return false;
	}

	@Override
	public boolean supportsOutOfLine() {
		return true;
	}

	@Override
	public CompoundStreamEntry getOutOfLine(CharArrayReference absRelName) {
		return null;
	}

	@Override
	public int read() throws IOException {
		int value;
		if (m_remaining > 0) {
			value = m_inputStream.read();
			if (value < 0) {
				throw new StreamCorruptedException("Stream truncated.");
			}
			--m_remaining;
		} else {
			value = -1;
		}
		return value;
	}

	@Override
	public int read(final byte[] buffer, final int offset, final int length) throws IOException {
		int read;
		if (m_remaining > 0) {
			// The length is capped by the remaining count, so a read never reaches into the
			// padding or the next header.
			read = m_inputStream.read(buffer, offset, (int) Math.min(length, m_remaining));
			if (read <= 0) {
				throw new StreamCorruptedException("Stream truncated.");
			}
			m_remaining -= read;
		} else {
			read = -1;
		}
		return read;
	}

	@Override
	public void close() throws IOException {
		m_inputStream.close();
	}

}
