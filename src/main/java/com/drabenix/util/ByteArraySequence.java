package com.drabenix.util;

import java.util.Arrays;

/**
 * A {@link ByteArrayReference} over a span of a byte array that it shares, not copies.
 */
public class ByteArraySequence implements ByteArrayReference {
	private final byte[] m_array;
	private final int m_offset;
	private final int m_length;

	/**
	 * Creates a sequence over a whole array.
	 */
	public ByteArraySequence(final byte[] array) {
		this(array, 0, array.length);
	}

	/**
	 * Creates a sequence over a span of an array.
	 */
	public ByteArraySequence(final byte[] array, final int offset, final int length) {
		// Checked only when assertions are enabled.
		assert offset >= 0 && offset + length <= array.length : "ByteArraySequence::ByteArraySequence(): span out of range.";
		m_array = array;
		m_offset = offset;
		m_length = length;
	}

	public byte[] getArray() {
		return m_array;
	}

	public int getOffset() {
		return m_offset;
	}

	public int getLength() {
		return m_length;
	}

	public Class<?> getElementClass() {
		return byte.class;
	}

	public ByteArrayReference copy(final boolean forceCopy) {
		// Without forceCopy the same object is returned and still shares the array; with it, only
		// the span is copied, starting at offset 0.
		return forceCopy ? new ByteArraySequence(Arrays.copyOfRange(m_array, m_offset, m_offset + m_length)) : this;
	}

	public ByteArraySequence getSubSequence(final int start, final int end) {
		assert start >= 0 && start <= end && end <= m_length : "ByteArraySequence::getSubSequence(): range out of bounds.";
		// start and end are relative to this span; the result shares the same array.
		return new ByteArraySequence(m_array, m_offset + start, end - start);
	}

	/**
	 * Nothing to free: this class holds no pooled or counted state.
	 */
	public void release() {
	}
}
