package com.drabenix.util;

/**
 * A character array span that compares and hashes with each run of whitespace taken as one
 * space, so "declare  function" equals "declare\nfunction" (multi-word keywords are looked up so).
 */
public class NormalizedCompareCharArraySequence extends CharArraySequence {
	public NormalizedCompareCharArraySequence(final char[] array) {
		super(array);
	}

	public NormalizedCompareCharArraySequence(final String s) {
		super(s.toCharArray());
	}

	public NormalizedCompareCharArraySequence(final char[] array, final int offset, final int length) {
		super(array, offset, length);
	}

	/**
	 * Moves the span within the current array.
	 */
	public void retarget(final int offset, final int length) {
		reposition(offset, length);
	}

	/**
	 * Empties the span.
	 */
	public void reset() {
		// The array and offset are kept; only the length drops to 0.
		m_length = 0;
	}

	/**
	 * Equal to any CharSequence with the same characters, whitespace runs matching whitespace runs.
	 */
	public boolean equals(final Object o) {
		if (!(o instanceof CharSequence)) {
			return false;
		}
		final CharSequence other = (CharSequence) o;
		int i = 0;
		int j = 0;
		final int n = length();
		final int m = other.length();
		while (i < n && j < m) {
			final char a = charAt(i);
			final char b = other.charAt(j);
			// A whitespace run on each side matches whatever its length or its mix of space, tab,
			// CR and LF; whitespace against non-whitespace fails.
			if (CharacterClasses.isWhitespace(a) && CharacterClasses.isWhitespace(b)) {
				while (++i < n && CharacterClasses.isWhitespace(charAt(i))) {
				}
				while (++j < m && CharacterClasses.isWhitespace(other.charAt(j))) {
				}
			} else if (a == b) {
				i++;
				j++;
			} else {
				return false;
			}
		}
		// Both sides must be used up, so "a b" does not equal "a b ".
		return i == n && j == m;
	}

	/**
	 * Hashes as String.hashCode of the text with each whitespace run replaced by one space.
	 */
	public int hashCode() {
		int h = 0;
		for (int i = 0, n = length(); i < n; i++) {
			final char c = charAt(i);
			if (CharacterClasses.isWhitespace(c)) {
				while (i + 1 < n && CharacterClasses.isWhitespace(charAt(i + 1))) {
					i++;
				}
				// Each run adds one space, so sequences that equals treats as equal hash alike: "a
				// \t b" hashes as "a b".
				h = 31 * h + ' ';
			} else {
				h = 31 * h + c;
			}
		}
		return h;
	}
}
