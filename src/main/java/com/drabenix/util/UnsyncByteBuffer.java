package com.drabenix.util;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An unsynchronized, growable byte buffer that is an OutputStream and a reference to its own bytes
 * (valid until it next grows).
 */
public class UnsyncByteBuffer extends OutputStream implements ByteBufferReference {
	/**
	 * The bytes; the first m_length are in use.
	 */
	protected byte[] m_buffer;
	/**
	 * The number of bytes in use.
	 */
	protected int m_length;

	public UnsyncByteBuffer() {
		this(64);
	}

	public UnsyncByteBuffer(final int capacity) {
		// A capacity of zero or less still gets a one-byte array.
		m_buffer = new byte[Math.max(capacity, 1)];
	}

	/**
	 * Makes room for at least amount bytes in all.
	 */
	public void ensureCapacity(final int amount) {
		if (amount > m_buffer.length) {
			// Growing to at least double keeps repeated appends cheap: 64 bytes grow to 128 even
			// when 65 are asked for. Arrays taken from getArray() before growing no longer see new
			// bytes.
			m_buffer = Arrays.copyOf(m_buffer, Math.max(amount, m_buffer.length << 1));
		}
	}

	public UnsyncByteBuffer append(final byte b) {
		ensureCapacity(m_length + 1);
		m_buffer[m_length++] = b;
		return this;
	}

	public UnsyncByteBuffer append(final byte[] bytes, final int offset, final int length) {
		ensureCapacity(m_length + length);
		// The copy happens before m_length moves, so a bad offset or length throws and leaves the
		// length unchanged.
		System.arraycopy(bytes, offset, m_buffer, m_length, length);
		m_length += length;
		return this;
	}

	/**
	 * Empties the buffer (its capacity is kept).
	 */
	public void clear() {
		// Only the length is reset; the old bytes stay in the array until overwritten.
		m_length = 0;
	}

	public void write(final int b) {
		append((byte) b);
	}

	public void write(final byte[] bytes, final int offset, final int length) {
		append(bytes, offset, length);
	}

	public byte[] getArray() {
		return m_buffer;
	}

	public int getOffset() {
		return 0;
	}

	public int getLength() {
		return m_length;
	}

	public Class<?> getElementClass() {
		return byte.class;
	}

	/**
	 * Returns a copy of the bytes (the buffer itself keeps changing).
	 */
	public ByteArrayReference copy(final boolean forceCopy) {
		// Always copies, whatever forceCopy says.
		return new ByteArraySequence(Arrays.copyOf(m_buffer, m_length));
	}

	public ByteArrayReference getSubSequence(final int start, final int end) {
		assert start >= 0 && start <= end && end <= m_length : "UnsyncByteBuffer::getSubSequence(): range out of bounds.";
		// Built over m_buffer itself, so it can see later writes or lose sight of them after the
		// buffer grows.
		return new ByteArraySequence(m_buffer, start, end - start);
	}

	/**
	 * Nothing to do: this buffer is not reference counted.
	 */
	public void release() {
	}

	/**
	 * Returns this buffer: it is not reference counted.
	 */
	public ByteBufferReference copyBuffer() {
		return this;
	}

	/**
	 * Returns true: a buffer that is not reference counted is in use by its one owner.
	 */
	public boolean isInUse() {
		return true;
	}

	public int getNumberOfUsers() {
		return 1;
	}

	public byte byteAt(final int index) {
		assert index >= 0 && index < m_length : "UnsyncByteBuffer::byteAt(): index out of range.";
		return m_buffer[index];
	}

	/**
	 * Returns a copy of the bytes in use.
	 */
	public byte[] copyBytes() {
		return Arrays.copyOf(m_buffer, m_length);
	}
}
