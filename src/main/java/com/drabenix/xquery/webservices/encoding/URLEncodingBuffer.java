package com.drabenix.xquery.webservices.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * A buffer whose textual content is written in <a
 * href="http://www.w3.org/TR/html40/appendix/notes.html#non-ascii-chars">%HH
 * encoding</a>.
 */
public class URLEncodingBuffer extends UnsyncStringBuffer {
	/** {@inheritDoc} */
	public void write(int ch) {
		// Each character is written as its UTF-8 %HH form into this buffer itself, so the encoded
		// text, not the raw character, ends up in the content.
		URLEncoder.encode((char) ch, "UTF-8", this);
	}

	/** {@inheritDoc} */
	public void write(char[] cbuf) {
		write(cbuf, 0, cbuf.length);
	}

	/** {@inheritDoc} */
	public void write(char[] cbuf, int off, int len) {
		URLEncoder.encode(cbuf, off, off + len, "UTF-8", this);
	}

	/** {@inheritDoc} */
	public UnsyncStringBuffer append(char[] sz) {
		return append(sz, 0, sz.length);
	}

	/** {@inheritDoc} */
	public UnsyncStringBuffer append(char[] sz, int offset, int len) {
		// Appended text goes through the same encoding as written text, so both paths leave only
		// encoded characters in the buffer.
		return encodeImpl(sz, offset, len);
	}

	/** {@inheritDoc} */
	public UnsyncStringBuffer append(CharArrayReference str) {
		return encodeImpl(str.getArray(), str.getOffset(), str.getLength());
	}

	/** Performs the actual encoding work. */
	protected UnsyncStringBuffer encodeImpl(char[] arr, int off, int len) {
		// The encoder appends its output into this buffer and the buffer is returned, so calls can
		// be chained as with a plain append.
		URLEncoder.encode(arr, off, off + len, "UTF-8", this);
		return this;
	}

	/** Performs the actual encoding work. */
	protected UnsyncStringBuffer encodeImpl(char[] arr) {
		return encodeImpl(arr, 0, arr.length);
	}

	/** Removes the characters from start up to (not including) end. */
	public void delete(int start, int end) {
		System.arraycopy(m_buffer, end, m_buffer, start, m_length - end);
		m_length -= end - start;
	}
}
