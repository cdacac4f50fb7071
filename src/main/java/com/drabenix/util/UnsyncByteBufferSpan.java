package com.drabenix.util;

/**
 * A span of the bytes of a shared (reference counted) buffer; subclasses count the references.
 */
public abstract class UnsyncByteBufferSpan extends ByteArraySequence implements ByteBufferReference {
	/**
	 * Creates a span of a buffer's array.
	 */
	protected UnsyncByteBufferSpan(final byte[] array, final int offset, final int length) {
		// Abstract so that a subclass supplies the reference counting; this constructor only
		// passes the range on.
		super(array, offset, length);
	}
}
