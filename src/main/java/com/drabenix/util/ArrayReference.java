package com.drabenix.util;

/**
 * A reference to a span of a primitive array: the array itself is exposed by the sub-interfaces
 * ({@link CharArrayReference}, {@link ByteArrayReference}), the span by offset and length.
 */
public interface ArrayReference {
	/**
	 * Returns the primitive element type of the array (char.class, byte.class).
	 */
	Class<?> getElementClass();

	/**
	 * Returns the offset of the span within the array.
	 */
	int getOffset();

	/**
	 * Returns the length of the span.
	 */
	int getLength();

	/**
	 * Releases this reference; a pooled or reference-counted array may then be reused.
	 */
	void release();
}
