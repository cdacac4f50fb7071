package com.drabenix.util;

/**
 * A {@link CharArrayReference} over a span of a char array that it shares, not copies.
 */
public class CharArraySequence implements CharArrayReference {
	/**
	 * The backing array.
	 */
	protected char[] m_array;
	/**
	 * The start of the span.
	 */
	protected int m_offset;
	/**
	 * The length of the span.
	 */
	protected int m_length;

	/**
	 * Creates an empty sequence.
	 */
	public CharArraySequence() {
		// A null array is allowed here only because the length is 0; toString checks the length
		// before reading the array.
		this(null, 0, 0);
	}

	/**
	 * Creates a sequence over a whole array.
	 */
	public CharArraySequence(final char[] array) {
		this(array, 0, array.length);
	}

	/**
	 * Creates a sequence over a span of an array (shared, not copied).
	 */
	public CharArraySequence(final char[] array, final int offset, final int length) {
		// An empty span may have any offset and a null array; a non-empty span must lie within the
		// array.
		assert length == 0 || (offset >= 0 && offset + length <= array.length) : "CharArraySequence::CharArraySequence(): span out of range.";
		m_array = array;
		m_offset = offset;
		m_length = length;
	}

	/**
	 * Makes this sequence read another array (from offset 0, for the current length).
	 */
	public void retarget(final char[] array) {
		// The length is kept, so the new array must hold at least that many characters.
		m_array = array;
		m_offset = 0;
	}

	/**
	 * Moves the span within the current array.
	 */
	public void reposition(final int offset, final int length) {
		assert length == 0 || (offset >= 0 && offset + length <= m_array.length) : "CharArraySequence::reposition(): span out of range.";
		m_offset = offset;
		m_length = length;
	}

	public int length() {
		return m_length;
	}

	public char charAt(final int index) {
		assert index >= 0 && index < m_length : "CharArraySequence::charAt(): index out of range.";
		return m_array[m_offset + index];
	}

	public CharSequence subSequence(final int start, final int end) {
		return getSubSequence(start, end);
	}

	public CharArrayReference getSubSequence(final int start, final int end) {
		assert start >= 0 && start <= end && end <= m_length : "CharArraySequence::getSubSequence(): range out of bounds.";
		// The sub-sequence shares this array, so later writes to the array show through it.
		return new CharArraySequence(m_array, m_offset + start, end - start);
	}

	public Class<?> getElementClass() {
		return char.class;
	}

	public char[] getArray() {
		return m_array;
	}

	public int getOffset() {
		return m_offset;
	}

	public int getLength() {
		return m_length;
	}

	public CharArrayReference copy(final boolean forceCopy) {
		// Without forceCopy this shared view is returned as is; with it, a CharString over its own
		// array.
		return forceCopy ? new CharString(toString()) : this;
	}

	public void release() {
	}

	public int indexOf(final char c) {
		return indexOf(c, 0);
	}

	public int indexOf(final char c, final int fromIndex) {
		// Indices are relative to the span, and a negative fromIndex counts as 0. For span offset
		// 5 and a match at array index 8, 3 is returned.
		for (int i = m_offset + Math.max(fromIndex, 0), end = m_offset + m_length; i < end; i++) {
			if (m_array[i] == c) {
				return i - m_offset;
			}
		}
		return -1;
	}

	/**
	 * Compares by character code with any CharSequence; a prefix sorts first.
	 */
	public int compareTo(final Object o) {
		return Strings.compare(this, (CharSequence) o);
	}

	/**
	 * Equal to any CharSequence holding the same characters.
	 */
	public boolean equals(final Object o) {
		return o == this || (o instanceof CharSequence && Strings.equals(this, (CharSequence) o));
	}

	public int hashCode() {
		return Strings.hashCode(this);
	}

	public String toString() {
		// Checking the length first keeps an empty sequence with a null array away from new
		// String.
		return m_length == 0 ? "" : new String(m_array, m_offset, m_length);
	}
}
