package com.drabenix.util;

/**
 * An immutable {@link CharArrayReference} that owns its characters (copied from a String or
 * shared from a given array span).
 */
public class CharString extends CharArraySequence {
	/**
	 * The empty string.
	 */
	public static final CharString NULL_REFERENCE = new CharString("");

	/**
	 * Creates the sequence of a String's characters.
	 */
	public CharString(final String s) {
		// toCharArray gives a fresh array, so this sequence owns its characters.
		super(s.toCharArray(), 0, s.length());
	}

	/**
	 * Creates the sequence of length characters of a String from offset (copied).
	 */
	public CharString(final String s, final int offset, final int length) {
		this(s.substring(offset, offset + length));
	}

	/**
	 * Creates the sequence of a CharSequence's characters (copied).
	 */
	public CharString(final CharSequence s) {
		this(s.toString());
	}

	/**
	 * Creates a sequence over a whole array (shared, not copied).
	 */
	public CharString(final char[] array) {
		super(array, 0, array.length);
	}

	/**
	 * Creates a sequence over a span of an array (shared, not copied).
	 */
	public CharString(final char[] array, final int offset, final int length) {
		super(array, offset, length);
	}

	public CharArrayReference getSubSequence(final int start, final int end) {
		assert start >= 0 && start <= end && end <= m_length : "CharString::getSubSequence(): range out of bounds.";
		// Overridden so that sub-sequences stay CharStrings; they still share this array rather
		// than copy it.
		return new CharString(m_array, m_offset + start, end - start);
	}
}
