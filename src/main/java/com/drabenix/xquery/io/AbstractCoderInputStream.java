package com.drabenix.xquery.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is the superclass for <code>InputStream</code>s that
 * decode encoded data.
 */
public abstract class AbstractCoderInputStream extends InputStream {
	/**
	 * The input stream to read from.
	 * The subclass should set this field at construction time.
	 */
	protected InputStream m_inputStream;

	/**
	 * The output buffer.
	 */
	protected byte[] m_coded;
	/**
	 * Index of the last valid byte in m_coded; -1 means the output buffer holds nothing yet.
	 */
	private int m_maxCodedIdx = -1;
	/**
	 * Index of the last byte handed to a reader; equal to m_maxCodedIdx when the buffer is
	 * drained. Both start at -1, so the first read calls codeMore().
	 */
	private int m_lastSent  = m_maxCodedIdx;
	
	/**
	 * The input buffer.
	 */
	protected byte[] m_raw;

	/**
	 * The index of the last byte read from the input buffer
	 * and the index of the last byte in the input buffer.
	 */
	protected int m_lastRawIndex = -1;
	protected int m_rawEnd = -1;

	/**
	 * This is set when the end of the input has been reached and
	 * all of the data is in the output buffer.
	 */
	protected boolean m_allDone = false;
	
	/**
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		// Counts only bytes already decoded and not yet read, so it can return 0 even when more
		// input remains to decode.
		return m_maxCodedIdx - m_lastSent;
	}
	
	/**
	 * @see java.io.InputStream#read()
	 */
	public synchronized int read() throws IOException {
		// The output buffer is drained, so decoding must come before the next byte can be
		// returned.
		if(m_lastSent == m_maxCodedIdx) {
			if(m_allDone) return -1;
			if(!codeMore()) return -1;
		}
		// The mask keeps bytes 0x80-0xFF from sign-extending to a negative value, which read()
		// callers would take for end of stream.
		return (0xFF & m_coded[++m_lastSent]);
	}

	/**
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public synchronized int read(byte[] buffer, int start, int len)
			throws IOException
	{
		// A zero-length request returns 0 without decoding or reporting end of stream.
		if(len==0) return 0;
		int chunk = m_maxCodedIdx - m_lastSent;
		if(chunk == 0) {
			if(m_allDone) return -1;
			if(!codeMore()) return -1;
			// codeMore() resets the indices through coded(), so the available count has to be
			// taken again.
			chunk = m_maxCodedIdx - m_lastSent;
		}
		// A single call returns at most one output buffer's worth; callers needing more must loop.
		int count = Math.min(chunk, len);
		System.arraycopy(m_coded, m_lastSent+1, buffer, start, count);
		m_lastSent += count;
		return count;
	}

	/**
	 * This reads the next byte from the input buffer,
	 * returning its numerical value.
	 */
	protected int nextRaw() {
		// The caller must check m_lastRawIndex against m_rawEnd first; this method does no bounds
		// check.
		return (0xFF & m_raw[++m_lastRawIndex]);
	}

	/**
	 * This is used by subclasses to initialize the <code>m_raw</code>
	 * and <code>m_coded</code> buffers.
	 * @param minRaw The minimum length of the raw input buffer.
	 * @param minCoded The minimum length of the coded output buffer.
	 * @param dataUnit The minimum unit of input (in bytes) for <code>codeMore()</code>.
	 */
	protected final void initialize(int minRaw, int minCoded, int dataUnit) {
		// Sizes are whole multiples of dataUnit. For example, minRaw 3 and dataUnit 4 give a
		// 12-byte raw buffer.
		m_raw = new byte[minRaw * dataUnit];
		m_coded = new byte[minCoded * dataUnit];
	}

	/**
	 * This is used by subclasses to indicate how much data is in
	 * the output buffer.
	 */
	protected final void coded(int codedEndIndex) {
		// The index is inclusive, so a subclass that decoded n bytes passes n - 1.
		m_maxCodedIdx = codedEndIndex;
		// Reading restarts at index 0 of the freshly filled buffer.
		m_lastSent = -1;
	}
	
	/**
	 * This method decodes more raw data into the coded data buffer.
	 * If no more input is available, it returns <code>false</code>.
	 * If more input can be coded, it decodes it and returns <code>true</code>.
	 * @exception IOException if the input stream is improperly encoded.
	 */
	protected abstract boolean codeMore() throws IOException;

	/**
	 * Call this to attempt to read more data from the input stream into <code>m_raw</code>.
	 * If no more input is available, this returns false.
	 * If more input is available, it is read into the <code>m_raw</code> array
	 * starting at index 0.
	 * <code>m_lastRawIndex</code> is set to -1 (before the first element of the array),
	 * and <code>m_rawEnd</code> is set to the last element in the array.
	 * @return <code>true</code> if one or more bytes were read, <code>false</code> for end of file.
	 * @exception IOException if the data could not be read.
	 */
	protected boolean readMore() throws IOException {
		// Fills from index 0 and overwrites any raw bytes not yet consumed, so call it only after
		// the buffer is used up.
		int count = m_inputStream.read(m_raw, 0, m_raw.length);
		switch(count) {
			case -1: return false;
			// A read of zero bytes into a non-empty buffer is treated as an error rather than
			// retried, so the read loop cannot spin forever.
			case 0: throw(new IOException());
			default: m_lastRawIndex = -1; m_rawEnd = count - 1; return true;
		}
	}

	/**
	 * Call this to read more data from the input stream into <code>m_raw</code>.
	 * If no more input is available, this throws an IOException.
	 * If more input is available, it is read into the <code>m_raw</code> array
	 * starting at index 0.
	 * <code>m_lastRawIndex</code> is set to -1 (before the first element of the array),
	 * and <code>m_rawEnd</code> is set to the last element in the array.
	 * @return <code>true</code> if one or more bytes were read.
	 * @exception IOException if the data could not be read or if no data is available.
	 */
	protected boolean needMore() throws IOException {
		// Unlike readMore(), end of input here means the encoded data ended partway through a
		// unit, so it is an error.
		int count = m_inputStream.read(m_raw, 0, m_raw.length);
		switch(count) {
			case -1: throw(new IOException("The encoded input is missing data."));
			case 0: throw(new IOException());
			default: m_lastRawIndex = -1; m_rawEnd = count - 1; return true;
		}
	}

}
