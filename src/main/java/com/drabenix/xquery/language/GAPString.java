package com.drabenix.xquery.language;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;

/**
 * <p>GAPString implements a CharSequence which is optimized for mutations within the String. Many
 * literal String operations like deletions and insertions are performed at a constant cost when
 * storing the character sequence with a gap caracter array.</p>
 *
 * <p>This implementation is used very heavily during interactive editing, where both deletions and
 * insertions are constantly performed inside the String; performance is thus crucial</p>
 *
 */
public class GAPString implements CharArrayReference {
	/**
	 * The underlying character array.
	 */
	private char[] m_array;

	/**
	 * Index of the start of the gap within the array.
	 */
	private int m_gapIndex;

	/**
	 * Size of the gap in the array.
	 */
	private int m_gapSize;

	/**
	 * Count of the useful characters in the array.
	 */
	private int m_count;

	/**
	 * Constructs an initially empty <tt>GAPString</tt> instance.
	 */
	public GAPString() {
		this(1024);
	}
	
	
	/**
	 * Constructs an initially empty <tt>GAPString</tt> instance.
	 *
	 * @param size the size of the gap.
	 */
	public GAPString(int size) {
		m_array = new char[size];
		m_gapSize = size;
		m_gapIndex = 0;
		m_count = 0;
	}


	/**
	 * Constructs a <tt>GAPString</tt> instance which is a copy of the specified <tt>String</tt>.
	 *
	 * @param str the <tt>String</tt> to copy.
	 *
	 * @throws NullPointerException if <tt>str</tt> is <tt>null</tt>.
	 */
	public GAPString(String str) {
		final int count = str.length();
		m_array = new char[1024 + count];
		m_gapSize = 1024;
		// Copied text fills the front, leaving a 1024-character gap at the end for appends.
		m_gapIndex = count;
		m_count = count;
		str.getChars(0, count, m_array, 0);
	}


	/**
	 * Constructs a <tt>GAPString</tt> instance which is a copy of the specified <tt>CharSequence</tt>.
	 *
	 * @param cs the <tt>CharSequence</tt> to copy.
	 *
	 * @throws NullPointerException if <tt>cs</tt> is <tt>null</tt>.
	 */

	public GAPString(CharArrayReference cs) {
		final int count = cs.length();
		m_array = new char[1024 + count];
		m_gapSize = 1024;
		m_gapIndex = count;
		m_count = count;
		System.arraycopy(cs.getArray(), cs.getOffset(), m_array, 0, count);
	}


	/**
	 * Returns the length of this <tt>GAPString</tt>.
	 *
	 * @return the length of this <tt>GAPString</tt>.
	 */
	public int length() {
		return m_count;
	}


	/**
	 * Returns the character at the specified index.
	 *
	 * @param index index of the character to retrieve.
	 *
	 * @return the character at the specified index.
	 *
	 * @throws IndexOutOfBoundsException if the specified index is outside the range <tt>[0, length()[</tt>
	 * .
	 */
	public char charAt(int index) {
		// Indexes past the gap start skip it; with the gap at 3 and size 10, logical index 5 reads
		// m_array[15].
		return m_array[index < m_gapIndex ? index : index + m_gapSize];
	}


	/**
	 * Returns the sub-sequence of characters between the specified start (inclusive) and end (exclusive)
	 * indexes.
	 *
	 * @param start      the start index (inclusive).
	 * @param end        the end index (exclusive).
	 * @return the sub-sequence of characters.
	 * @throws IndexOutOfBoundsException if the specified character index is outside the range
	 *                                   <tt>[0, length()[</tt> or if <tt>start &gt; end</tt>.
	 */
	public CharSequence subSequence(int start, int end) {
		return getSubSequence(start, end);
	}


	/**
	 * Returns the class of elements of this <tt>GAPString</tt>.
	 *
	 * @return <tt>char.class</tt>.
	 */
	public Class<?> getElementClass() {
		return char.class;
	}


	/**
	 * Returns the underlying character array for this <tt>CharSequence</tt> or a copy.
	 *
	 * @return the underlying character array when the gap is at the end, otherwise a gapless copy.
	 */
	public char[] getArray() {
		// With the gap at the end, the backing array is returned as is, including the unused gap
		// cells; callers must bound reads by getLength().
		if (m_gapIndex >= m_count) return m_array;
		char[] chars = new char[length()];
		System.arraycopy(m_array, 0, chars, 0, m_gapIndex);
		System.arraycopy(m_array, m_gapIndex + m_gapSize, chars, m_gapIndex, m_count - m_gapIndex);
		return chars;
	}


	/**
	 * Returns the offset within the <tt>char[]</tt> for this <tt>CharSequence</tt>.
	 *
	 * @return <tt>0</tt>
	 */
	public int getOffset() {
		return 0;
	}


	/**
	 * Returns the length of the character array sequence.
	 *
	 * @return the sequence length.
	 */
	public int getLength() {
		return m_count;
	}


	/**
	 * Makes a copy of this <tt>GAPString</tt>.
	 *
	 * @param deep <tt>true</tt> to make a deep copy, <tt>false</tt> to make a shallow copy.
	 */
	public CharArrayReference copy(boolean deep) {
		if (deep) return new CharString(toString().toCharArray(), 0, m_count);
		return new CharString(getArray(), getOffset(), getLength());
	}


	/**
	 * Releases the copy of this <tt>GAPString</tt>.
	 */
	public void release() {
	}


	/**
	 * Returns a sub-string of this <tt>GAPString</tt>.
	 *
	 * @param start the start index (inclusive).
	 * @param end the end index (exclusive).
	 *
	 * @return a sub-string of this <tt>GAPString</tt>.
	 *
	 * @throws IndexOutOfBoundsException if the specified character index is outside the range <tt>[0,
	 * length()[ </tt> or if <tt>start &gt; end</tt>.
	 */
	public CharArrayReference getSubSequence(int start, int end) {
		assert (start <= end);
		assert (start >= 0 && end <= m_count);
		// A range entirely on one side of the gap shares m_array without copying, so later edits
		// to this string can change what that view shows.
		if (start <= m_gapIndex && end <= m_gapIndex) return new CharString(m_array, start, end - start);
		if (start >= m_gapIndex) return new CharString(m_array, start + m_gapSize, end - start);
		assert (end - start >= 0);
		// A range that spans the gap is joined into a fresh array from the two halves.
		char[] sub = new char[end - start];
		int size = m_gapIndex - start;
		assert (start >= 0 && start <= m_array.length && start + size <= m_array.length);
		assert (size <= sub.length);
		System.arraycopy(m_array, start, sub, 0, size);
		assert (m_gapIndex + m_gapSize <= m_array.length);
		assert (m_gapIndex + m_gapSize + (end - size - start) <= m_array.length);
		assert (end - size - start >= 0 && end - size - start <= sub.length);
		System.arraycopy(m_array, m_gapIndex + m_gapSize, sub, size, end - size - start);
		return new CharArraySequence(sub);
	}


	/**
	 * Searches for the first occurrence of the given character within this <tt>GAPString</tt>.
	 *
	 * @param ch the character to search for.
	 *
	 * @return the index of the first occurence of the supplied character or <tt>-1</tt> if the character
	 *         can't be found.
	 */
	public int indexOf(char ch) {
		return indexOf(ch, 0);
	}


	/**
	 * Searches for the occurrence of the given character within this <tt>GAPString</tt> starting from
	 * the specified index.
	 *
	 * @param ch        the character to search for.
	 * @param fromIndex the index at which to start searching.
	 * @return the index of the first occurence of the supplied character or <tt>-1</tt> if the character
	 *         can't be found.
	 */
	public int indexOf(char ch, int fromIndex) {
		// The search index walks physical positions, jumping over the gap; matches are mapped back
		// to logical indexes.
		int i = (fromIndex >= m_gapIndex) ? fromIndex + m_gapSize : fromIndex;
		for (int end = m_count + m_gapSize; i < end; i++) {
			if (i == m_gapIndex) i += m_gapSize;
			if (i >= end) break;
			if (m_array[i] == ch) return (i < m_gapIndex) ? i : i - m_gapSize;
		}
		return -1;
	}


	/**
	 * Compares the specified character sequence against this <tt>GAPString</tt>.
	 *
	 * @param cs the character sequence to compare with.
	 *
	 * @return <tt>true</tt> if the specified character sequence is equals to this <tt>GAPString</tt>,
	 *         <tt>false</tt> otherwise.
	 */
	public boolean equals(CharSequence cs) {
		boolean equal = (m_count == cs.length());
		if (equal) {
			for (int i = 0; i < m_count; i++) {
				if (charAt(i) != cs.charAt(i)) return false;
			}
		}
		return equal;
	}


	/**
	 * Compares this <tt>GAPString</tt> against the specified object.
	 *
	 * @param object the object to compare against.
	 *
	 * @return <tt>-1</tt> if this <tt>GAPString</tt> is less than the specified object; <tt>0</tt> if
	 *         equals; <tt>+1</tt> if greater.
	 */
	public int compareTo(Object object) {
		assert (object instanceof CharSequence);
		CharSequence cs = (CharSequence) object;
		int count = Math.min(m_count, cs.length());
		for (int i = 0; i < count; i++) {
			final char ch1 = charAt(i);
			final char ch2 = cs.charAt(i);
			if (ch1 < ch2) return -1;
			if (ch1 > ch2) return +1;
		}
		// When one string is a prefix of the other, the shorter one sorts first.
		if (count < m_count) return +1;
		if (count < cs.length()) return -1;
		return 0;
	}


	/**
	 * Compares this <tt>GAPString</tt> against the specified object.
	 *
	 * @param object the object to compare against.
	 *
	 * @return <tt>true</tt> if this <tt>GAPString</tt> is the same as the specified object;
	 *         <tt>false</tt> otherwise.
	 */
	@Override
	public boolean equals(Object object) {
		return (object instanceof CharSequence) ? equals((CharSequence) object) : false;
	}


	/**
	 * Returns the hash code for this character array sequence.
	 *
	 * @return the hash code.
	 */
	@Override
	public int hashCode() {
		return Strings.hashCode(this);
	}


	/**
	 * Returns a <tt>String</tt> representation of the current text.
	 *
	 * @return a <tt>String</tt> representation of the current text.
	 */
	@Override
	public String toString() {
		return new String(getArray(), getOffset(), getLength());
	}


	/**
	 * Inserts a sequence of characters at the specific index.
	 *
	 * @param cs    the character sequence to insert (must not be <tt>null</tt>).
	 * @param index the index at which to insert.
	 */
	public final void insert(CharArrayReference cs, int index) {
		final int count = cs.length();
		// When the gap cannot hold the insert, the array is rebuilt at the new size, putting the
		// text at index and a fresh 1024-character gap right after it.
		if (count > m_gapSize) {
			// Re-allocate with a new gap.
			char[] dest = new char[m_count + count + 1024];
			if (index < m_gapIndex) {
				System.arraycopy(m_array, 0, dest, 0, index);
				System.arraycopy(cs.getArray(), cs.getOffset(), dest, index, count);
				int size = m_gapIndex - index;
				// The characters between index and the old gap go after the new gap, then the text
				// after the old gap follows them.
				System.arraycopy(m_array, index, dest, index + count + 1024, size);
				System.arraycopy(m_array, m_gapIndex + m_gapSize, dest, index + count + 1024 + size,
						m_count - m_gapIndex);

			} else { // index >= m_gapIndex

				System.arraycopy(m_array, 0, dest, 0, m_gapIndex);
				System.arraycopy(m_array, m_gapIndex + m_gapSize, dest, m_gapIndex, index - m_gapIndex);
				System.arraycopy(cs.getArray(), cs.getOffset(), dest, index, count);
				final int srcStart = m_gapIndex + m_gapSize + (index - m_gapIndex);
				final int destStart = index + count + 1024;
				System.arraycopy(m_array, srcStart, dest, destStart, m_count - m_gapIndex - (index
						- m_gapIndex));
			}
			m_array = dest;
			m_gapIndex = index + count;
			m_gapSize = 1024;
		} else {
			if (index != m_gapIndex) {
				int end = m_gapIndex + m_gapSize;
				if (index < m_gapIndex) {
					int size = m_gapIndex - index;
					// Characters between index and the gap shift to the gap's far end, so the gap
					// now starts at index.
					System.arraycopy(m_array, index, m_array, m_gapIndex + m_gapSize - size, size);
					m_gapIndex = index;
				} else { // index > m_gapIndex
					// Characters after the gap, up to index, move to its front, so the gap now
					// starts at index.
					System.arraycopy(m_array, end, m_array, m_gapIndex, index - m_gapIndex);
					m_gapIndex = index;
				}
			}
			System.arraycopy(cs.getArray(), cs.getOffset(), m_array, index, count);
			// Inserted text fills the gap from the front, so repeated typing at one place costs no
			// shifting.
			m_gapIndex += count;
			m_gapSize -= count;
		}
		m_count += count;
	}


	/**
	 * Inserts a sequence of characters at the specific index.
	 *
	 * @param str   the character sequence to insert (must not be <tt>null</tt>).
	 * @param index the index at which to insert.
	 */
	public final void insert(String str, int index) {
		final int count = str.length();
		if (count > m_gapSize) {
			// Re-allocate with a new gap.
			char[] dest = new char[m_count + count + 1024];
			if (index < m_gapIndex) {
				System.arraycopy(m_array, 0, dest, 0, index);
				str.getChars(0, count, dest, index);
				final int size = m_gapIndex - index;
				System.arraycopy(m_array, index, dest, index + count + 1024, size);
				System.arraycopy(m_array, m_gapIndex + m_gapSize, dest, index + count + 1024 + size,
						m_count - m_gapIndex);
			} else { // index >= m_gapIndex
				System.arraycopy(m_array, 0, dest, 0, m_gapIndex);
				System.arraycopy(m_array, m_gapIndex + m_gapSize, dest, m_gapIndex, index - m_gapIndex);
				str.getChars(0, count, dest, index);
				final int srcStart = m_gapIndex + m_gapSize + (index - m_gapIndex);
				final int destStart = index + count + 1024;
				System.arraycopy(m_array, srcStart, dest, destStart, m_count - m_gapIndex - (index
						- m_gapIndex));
			}
			m_array = dest;
			m_gapIndex = index + count;
			m_gapSize = 1024;
		} else {
			if (index != m_gapIndex) {
				int end = m_gapIndex + m_gapSize;
				if (index < m_gapIndex) {
					int size = m_gapIndex - index;
					System.arraycopy(m_array, index, m_array, m_gapIndex + m_gapSize - size, size);
					m_gapIndex = index;
				} else { // index > m_gapIndex
					System.arraycopy(m_array, end, m_array, m_gapIndex, index - m_gapIndex);
					m_gapIndex = index;
				}
			}
			str.getChars(0, count, m_array, index);
			m_gapIndex += count;
			m_gapSize -= count;
		}
		m_count += count;
	}


	/**
	 * Deletes the characters at the specific index.
	 *
	 * @param start index of the first char removed.
	 * @param end   stop after this character index.
	 */
	public final void delete(int start, int end) {
		assert (start >= 0 && start <= end && end <= m_count);
		int length = end - start;
		// Deletion only widens the gap; the removed characters are left behind as unused cells.
		if (start < m_gapIndex) {
			if (end < m_gapIndex) {
				System.arraycopy(m_array, end, m_array, start, m_gapIndex - end);
				m_gapIndex -= length;
				m_gapSize += length;
			} else {
				// A range that reaches or crosses the gap start has all its characters before the
				// gap, so the gap simply begins at start.
				m_gapIndex = start;
				m_gapSize += length;
			}
		} else {
			int end1 = m_gapIndex + m_gapSize;
			System.arraycopy(m_array, end1, m_array, end1 + end - start, start - m_gapIndex);
			m_gapSize += length;
		}
		m_count -= length;
	}

} // end class
