/*
 * Collects characters into a char array that grows on demand, with m_length marking how many
 * leading slots hold text. Every append path first reserves room through ensureCapacity, then
 * copies into the array at m_length and advances it, so m_length never exceeds the array length.
 * The same storage is exposed as a Writer, as a CharSequence and as an array reference through
 * getArray, getOffset and getLength. Comparison, equality and hashing are handed to Strings. No
 * locking is done, so only one thread at a time may use an instance.
 */
package com.drabenix.util;

import java.io.Writer;

/**
 * An unsynchronized, growable character buffer that is both a {@link Writer} and a
 * {@link CharArrayReference} over its own characters (valid until it next grows).
 */
public class UnsyncStringBuffer extends Writer implements CharArrayReference {
	/**
	 * The characters; the first m_length are in use.
	 */
	protected char[] m_buffer;
	/**
	 * The number of characters in use.
	 */
	protected int m_length;

	public UnsyncStringBuffer() {
		this(16);
	}

	public UnsyncStringBuffer(final int capacity) {
		m_buffer = new char[Math.max(capacity, 1)];
	}

	public UnsyncStringBuffer(final String s) {
		// Reserves 16 slots beyond the string so that it and a few later appends fit without
		// growing.
		this(s.length() + 16);
		append(s);
	}

	/**
	 * Makes room for at least amount characters in all.
	 */
	public void ensureCapacity(final int amount) {
		if (amount > m_buffer.length) {
			// Growing to at least double plus two keeps repeated single appends cheap: a full
			// 16-char buffer asked for 17 grows to 34, while a request for 100 grows straight to
			// 100. Only the m_length used characters are copied into the new array.
			final char[] grown = new char[Math.max(amount, (m_buffer.length << 1) + 2)];
			System.arraycopy(m_buffer, 0, grown, 0, m_length);
			m_buffer = grown;
		}
	}

	public UnsyncStringBuffer append(final char c) {
		// Checking for a full array first skips the ensureCapacity call on the common path where
		// room remains.
		if (m_length == m_buffer.length) {
			ensureCapacity(m_length + 1);
		}
		m_buffer[m_length++] = c;
		return this;
	}

	public UnsyncStringBuffer append(final String s) {
		// String.valueOf turns a null argument into the four characters "null" instead of failing
		// on length().
		final String str = String.valueOf(s);
		final int n = str.length();
		ensureCapacity(m_length + n);
		str.getChars(0, n, m_buffer, m_length);
		m_length += n;
		return this;
	}

	public UnsyncStringBuffer append(final CharSequence s) {
		// A CharArrayReference is copied straight from its backing array, which skips the String
		// that String.valueOf would otherwise build.
		if (s instanceof CharArrayReference) {
			return append((CharArrayReference) s);
		}
		return append(String.valueOf(s));
	}

	public UnsyncStringBuffer append(final CharArrayReference s) {
		return append(s.getArray(), s.getOffset(), s.getLength());
	}

	/**
	 * Appends length characters of s from offset.
	 */
	public UnsyncStringBuffer append(final CharArrayReference s, final int offset, final int length) {
		// offset counts from the start of the reference's own window, so the reference's offset is
		// added to reach the right position in its array.
		return append(s.getArray(), s.getOffset() + offset, length);
	}

	/**
	 * Appends length characters of s from offset.
	 */
	public UnsyncStringBuffer append(final String s, final int offset, final int length) {
		ensureCapacity(m_length + length);
		s.getChars(offset, offset + length, m_buffer, m_length);
		m_length += length;
		return this;
	}

	public UnsyncStringBuffer append(final char[] chars) {
		return append(chars, 0, chars.length);
	}

	public UnsyncStringBuffer append(final char[] chars, final int offset, final int length) {
		ensureCapacity(m_length + length);
		System.arraycopy(chars, offset, m_buffer, m_length, length);
		m_length += length;
		return this;
	}

	public UnsyncStringBuffer append(final Object o) {
		return o instanceof CharSequence ? append((CharSequence) o) : append(String.valueOf(o));
	}

	public UnsyncStringBuffer append(final int i) {
		return append(String.valueOf(i));
	}

	public UnsyncStringBuffer append(final long l) {
		return append(String.valueOf(l));
	}

	/**
	 * Appends bytes as chars, one each (ASCII / ISO-8859-1).
	 */
	public UnsyncStringBuffer appendAsASCIIChars(final byte[] bytes, final int offset, final int length) {
		ensureCapacity(m_length + length);
		for (int i = 0; i < length; i++) {
			// The 0xFF mask stops sign extension: byte -23 becomes char 233 rather than a huge
			// code point, so each byte maps to code points 0 to 255.
			m_buffer[m_length++] = (char) (bytes[offset + i] & 0xFF);
		}
		return this;
	}

	/**
	 * Inserts c before index.
	 */
	public UnsyncStringBuffer insert(final int index, final char c) {
		assert index >= 0 && index <= m_length : "UnsyncStringBuffer::insert(): index out of range.";
		ensureCapacity(m_length + 1);
		// Shifts the tail right by one slot; when index equals m_length nothing moves and c is
		// appended.
		System.arraycopy(m_buffer, index, m_buffer, index + 1, m_length - index);
		m_buffer[index] = c;
		m_length++;
		return this;
	}

	/**
	 * Empties the buffer (its capacity is kept).
	 */
	public void clear() {
		m_length = 0;
	}

	/**
	 * Drops the last n characters.
	 */
	public void deleteLast(final int n) {
		assert n >= 0 && n <= m_length : "UnsyncStringBuffer::deleteLast(): count out of range.";
		m_length -= n;
	}

	/**
	 * Drops the last character.
	 */
	public void deleteLastChar() {
		deleteLast(1);
	}

	/**
	 * Truncates to, or pads with NUL characters to, length characters.
	 */
	public void setLength(final int length) {
		assert length >= 0 : "UnsyncStringBuffer::setLength(): negative length.";
		// Capacity is secured first so the NUL fill past the old end has slots to write into;
		// truncating just lowers m_length and leaves the old characters in the array.
		ensureCapacity(length);
		if (length > m_length) {
			java.util.Arrays.fill(m_buffer, m_length, length, '\0');
		}
		m_length = length;
	}

	// Writer

	public void write(final int c) {
		append((char) c);
	}

	public void write(final char[] chars, final int offset, final int length) {
		append(chars, offset, length);
	}

	public void write(final String s) {
		append(s);
	}

	public void write(final String s, final int offset, final int length) {
		// Appends the characters from offset up to offset plus length, taken through substring.
		append(s.substring(offset, offset + length));
	}

	/**
	 * flush and close do nothing because there is no downstream sink, and the buffer stays usable
	 * after close.
	 */
	public void flush() {
	}

	public void close() {
	}

	// CharArrayReference

	public int length() {
		return m_length;
	}

	public char charAt(final int index) {
		assert index >= 0 && index < m_length : "UnsyncStringBuffer::charAt(): index out of range.";
		return m_buffer[index];
	}

	public CharSequence subSequence(final int start, final int end) {
		return getSubSequence(start, end);
	}

	public CharArrayReference getSubSequence(final int start, final int end) {
		assert start >= 0 && start <= end && end <= m_length : "UnsyncStringBuffer::getSubSequence(): range out of bounds.";
		// The span is built from m_buffer with start and end minus start, e.g. (2, 5) gives three
		// characters beginning at index 2.
		return new CharArraySequence(m_buffer, start, end - start);
	}

	public Class<?> getElementClass() {
		return char.class;
	}

	public char[] getArray() {
		return m_buffer;
	}

	public int getOffset() {
		return 0;
	}

	public int getLength() {
		return m_length;
	}

	/**
	 * Returns a copy of the characters (the buffer itself keeps changing).
	 */
	public CharArrayReference copy(final boolean forceCopy) {
		// forceCopy is not consulted: the used characters are always copied, because later appends
		// overwrite or replace m_buffer.
		final char[] chars = new char[m_length];
		System.arraycopy(m_buffer, 0, chars, 0, m_length);
		return new CharString(chars, 0, m_length);
	}

	public void release() {
	}

	public int indexOf(final char c) {
		return indexOf(c, 0);
	}

	public int indexOf(final char c, final int fromIndex) {
		// A negative fromIndex is treated as 0, and one at or past m_length returns -1 without
		// scanning.
		for (int i = Math.max(fromIndex, 0); i < m_length; i++) {
			if (m_buffer[i] == c) {
				return i;
			}
		}
		return -1;
	}

	public int compareTo(final Object o) {
		// A non-CharSequence argument fails the cast with ClassCastException.
		return Strings.compare(this, (CharSequence) o);
	}

	public boolean equals(final Object o) {
		// Accepts any CharSequence, not only another buffer, and leaves the comparison itself to
		// Strings.equals.
		return o == this || (o instanceof CharSequence && Strings.equals(this, (CharSequence) o));
	}

	public int hashCode() {
		return Strings.hashCode(this);
	}

	public String toString() {
		// The new String takes its own copy of the used characters, so later edits to the buffer
		// do not change it.
		return new String(m_buffer, 0, m_length);
	}
}
