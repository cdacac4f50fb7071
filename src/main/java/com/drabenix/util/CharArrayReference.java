package com.drabenix.util;

/**
 * A character sequence backed by a span of a char array. Implementations are equal to any
 * character sequence holding the same characters, hash as {@link Strings#hashCode(CharSequence)}
 * and compare by character code.
 */
public interface CharArrayReference extends CharSequence, ArrayReference, Comparable {
	/**
	 * The empty sequence.
	 */
	CharArrayReference NULL_REFERENCE = new CharString("");

	/**
	 * The sequence of one space.
	 */
	CharArrayReference SPACE = new CharString(" ");

	/**
	 * Returns the backing array (read from getOffset() for getLength() characters).
	 */
	char[] getArray();

	/**
	 * Returns this reference, or with forceCopy a copy that owns its own characters.
	 */
	CharArrayReference copy(boolean forceCopy);

	/**
	 * Returns the characters from start (inclusive) to end (exclusive).
	 */
	CharArrayReference getSubSequence(int start, int end);

	/**
	 * Returns the index of the first c, or -1.
	 */
	int indexOf(char c);

	/**
	 * Returns the index of the first c at or after fromIndex, or -1.
	 */
	int indexOf(char c, int fromIndex);
}
