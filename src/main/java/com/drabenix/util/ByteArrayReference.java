package com.drabenix.util;

/**
 * A span of a byte array.
 */
public interface ByteArrayReference extends ArrayReference {
	/**
	 * Returns the backing array (read from getOffset() for getLength() bytes).
	 */
	byte[] getArray();

	/**
	 * Returns this reference, or with forceCopy a copy that owns its own bytes.
	 */
	ByteArrayReference copy(boolean forceCopy);

	/**
	 * Returns the bytes from start (inclusive) to end (exclusive).
	 */
	ByteArrayReference getSubSequence(int start, int end);
}
