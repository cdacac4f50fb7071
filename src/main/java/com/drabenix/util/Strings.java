package com.drabenix.util;

/**
 * Operations on character sequences (CharSequence, CharArrayReference) that String lacks.
 */
public final class Strings {
	private Strings() {
	}

	/**
	 * Returns the hash of a sequence, the same as String.hashCode of the same characters.
	 */
	public static int hashCode(final CharSequence s) {
		int h = 0;
		for (int i = 0, n = s.length(); i < n; i++) {
			// Same formula as String.hashCode: "ab" gives 31 * 97 + 98 = 3105.
			h = 31 * h + s.charAt(i);
		}
		return h;
	}

	/**
	 * Returns true when both sequences hold the same characters.
	 */
	public static boolean equals(final CharSequence a, final CharSequence b) {
		final int n = a.length();
		if (n != b.length()) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			if (a.charAt(i) != b.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares by character code: negative, zero or positive; a prefix sorts first.
	 */
	public static int compare(final CharSequence a, final CharSequence b) {
		final int la = a.length();
		final int lb = b.length();
		for (int i = 0, n = Math.min(la, lb); i < n; i++) {
			// Returns the difference of the first differing char codes, not just -1 or 1; it fits
			// an int because chars are 16 bits.
			final int d = a.charAt(i) - b.charAt(i);
			if (d != 0) {
				return d;
			}
		}
		// When the sequences are equal up to the shorter length, the shorter sorts first: "ab"
		// against "abc" gives -1.
		return la - lb;
	}

	/**
	 * Returns the length of a sequence, 0 for null.
	 */
	public static int lengthOf(final CharSequence s) {
		return s == null ? 0 : s.length();
	}

	/**
	 * Returns true when a holds b's characters from offset on.
	 */
	public static boolean equalsSubsequence(final CharSequence a, final int offset, final CharSequence b) {
		return equalsSubsequence(a, offset, offset + b.length(), b);
	}

	/**
	 * Returns true when a's characters from start to end (exclusive) equal b; false when the range
	 * lies outside a.
	 */
	public static boolean equalsSubsequence(final CharSequence a, final int start, final int end, final CharSequence b) {
		return regionMatches(a, start, end, b, false);
	}

	/**
	 * As {@link #equalsSubsequence(CharSequence, int, CharSequence)}, ignoring case.
	 */
	public static boolean equalsSubsequenceIgnoreCase(final CharSequence a, final int offset, final CharSequence b) {
		return regionMatches(a, offset, offset + b.length(), b, true);
	}

	/**
	 * As {@link #equalsSubsequence(CharSequence, int, int, CharSequence)}, ignoring case.
	 */
	public static boolean equalsSubsequenceIgnoreCase(final CharSequence a, final int start, final int end, final CharSequence b) {
		return regionMatches(a, start, end, b, true);
	}

	/**
	 * Returns true when both sequences hold the same characters, ignoring case.
	 */
	public static boolean equalsIgnoreCase(final CharSequence a, final CharSequence b) {
		return regionMatches(a, 0, a.length(), b, true);
	}

	public static boolean startsWith(final CharSequence s, final CharSequence prefix) {
		return regionMatches(s, 0, prefix.length(), prefix, false);
	}

	public static boolean startsWithIgnoreCase(final CharSequence s, final CharSequence prefix) {
		return regionMatches(s, 0, prefix.length(), prefix, true);
	}

	public static boolean endsWith(final CharSequence s, final CharSequence suffix) {
		// A suffix longer than s gives a negative start, which regionMatches answers with false.
		return regionMatches(s, s.length() - suffix.length(), s.length(), suffix, false);
	}

	public static boolean endsWithIgnoreCase(final CharSequence s, final CharSequence suffix) {
		return regionMatches(s, s.length() - suffix.length(), s.length(), suffix, true);
	}

	/**
	 * Returns the index of the first occurrence of part in s, or -1.
	 */
	public static int indexOf(final CharSequence s, final CharSequence part) {
		final int n = part.length();
		// An empty part matches at 0; a part longer than s skips the loop and gives -1.
		for (int i = 0, last = s.length() - n; i <= last; i++) {
			if (regionMatches(s, i, i + n, part, false)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first c at or after fromIndex, or -1.
	 */
	public static int indexOf(final CharSequence s, final char c, final int fromIndex) {
		for (int i = Math.max(fromIndex, 0), n = s.length(); i < n; i++) {
			if (s.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the last c, or -1.
	 */
	public static int lastIndexOf(final CharSequence s, final char c) {
		for (int i = s.length() - 1; i >= 0; i--) {
			if (s.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns s without leading and trailing whitespace (space, tab, CR, LF); s itself when it has none.
	 */
	public static CharArrayReference trim(final CharArrayReference s) {
		int start = 0;
		int end = s.length();
		while (start < end && isWhitespace(s.charAt(start))) {
			start++;
		}
		while (end > start && isWhitespace(s.charAt(end - 1))) {
			end--;
		}
		// A trimmed result shares the backing array of s.
		return start == 0 && end == s.length() ? s : s.getSubSequence(start, end);
	}

	/**
	 * Returns s without leading whitespace; s itself when it has none.
	 */
	public static CharArrayReference trimLeading(final CharArrayReference s) {
		int start = 0;
		final int end = s.length();
		while (start < end && isWhitespace(s.charAt(start))) {
			start++;
		}
		return start == 0 ? s : s.getSubSequence(start, end);
	}

	/**
	 * Returns s with leading and trailing whitespace removed and each inner run of whitespace
	 * replaced by one space; s itself when nothing changes.
	 */
	public static CharArrayReference normalize(final CharArrayReference s) {
		final CharArrayReference t = trim(s);
		final int n = t.length();
		UnsyncStringBuffer sb = null;
		for (int i = 0; i < n; i++) {
			final char c = t.charAt(i);
			// A single space is kept. Any other whitespace character, or a space followed by more
			// whitespace, starts a run to replace. Trim left no trailing whitespace, so i + 1 is
			// within t whenever c is whitespace.
			if (isWhitespace(c) && (c != ' ' || isWhitespace(t.charAt(i + 1)))) {
				if (sb == null) {
					sb = new UnsyncStringBuffer(n);
					// The buffer starts only at the first change and is seeded with the i
					// characters before it, read straight from the backing array, so unchanged
					// input allocates nothing.
					sb.append(t.getArray(), t.getOffset(), i);
				}
				sb.append(' ');
				// Stops at a non-whitespace character, which must exist before the end because t
				// is trimmed.
				while (isWhitespace(t.charAt(i + 1))) {
					i++;
				}
			} else if (sb != null) {
				sb.append(c);
			}
		}
		// "a\t b" becomes "a b"; "a b" returns t itself.
		return sb == null ? t : sb.copy(true);
	}

	/**
	 * Returns s in lower case; s itself when it has no upper case character (or is null).
	 */
	public static CharArrayReference toLowerCase(final CharArrayReference s) {
		final int n = s == null ? 0 : s.length();
		for (int i = 0; i < n; i++) {
			// Scans first, so input without upper case is returned without allocating.
			if (Character.toLowerCase(s.charAt(i)) != s.charAt(i)) {
				// String.toLowerCase applies the default locale's rules.
				return new CharString(s.toString().toLowerCase());
			}
		}
		return s;
	}

	/**
	 * Parses hexadecimal digits ("1F" gives 31).
	 */
	public static int parseHex(final CharSequence s) {
		// Accepts a leading sign; digits above 7FFFFFFF throw NumberFormatException.
		return Integer.parseInt(s.toString(), 16);
	}

	/**
	 * Returns true for the XML whitespace characters: space, tab, CR and LF.
	 */
	private static boolean isWhitespace(final char c) {
		// Same set as CharacterClasses.isWhitespace.
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	/**
	 * Returns true when a's characters from start to end equal b (optionally ignoring case).
	 */
	private static boolean regionMatches(final CharSequence a, final int start, final int end, final CharSequence b, final boolean ignoreCase) {
		// An out-of-range or mismatched-length region gives false instead of an exception, and a
		// negative length fails the length test.
		if (start < 0 || end > a.length() || end - start != b.length()) {
			return false;
		}
		for (int i = start; i < end; i++) {
			char c1 = a.charAt(i);
			char c2 = b.charAt(i - start);
			// Like String.regionMatches, this compares both upper-case and lower-case forms,
			// because some characters match in only one of them.
			if (c1 != c2 && (!ignoreCase || (Character.toUpperCase(c1) != Character.toUpperCase(c2)
					&& Character.toLowerCase(c1) != Character.toLowerCase(c2)))) {
				return false;
			}
		}
		return true;
	}
}
