/*
 * Implements the codepoint collation, where strings compare, match and search by exact UTF-16 char
 * values with no case folding. contains and indexOf use the same brute-force scan, checking the
 * first pattern char before comparing the rest, while hashing and equality defer to the
 * CharArrayReference itself.
 */
package com.drabenix.xquery.collation;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;

public class CodepointCollation extends Collation {

	public static final CharArrayReference CODEPOINT = new CharString("http://www.w3.org/2005/xpath-functions/collation/codepoint");

	private static final CodepointCollation INSTANCE = new CodepointCollation();

	protected CodepointCollation() {
	}

	public int hashCode(CharArrayReference ref) {
		return ref.hashCode();
	}

	public CharArrayReference getURI() {
		return CODEPOINT;
	}

	public boolean startsWith(CharArrayReference ref, CharArrayReference pattern) {
		return Strings.startsWith(ref, pattern);
	}

	public boolean endsWith(CharArrayReference ref, CharArrayReference pattern) {
		return Strings.endsWith(ref, pattern);
	}

	public boolean contains(CharArrayReference ref, CharArrayReference pattern) {
		final int n = ref.length();
		final int m = pattern.length();
		// A pattern longer than the text can never fit; an empty pattern is contained in any
		// non-shorter text.
		if (n < m) {
			return false;
		} else if (m == 0) {
			return true;
		}
		int i, j;
		final char p0 = pattern.charAt(0);
		for (i = 0; (i + m) <= n; ++i) {
			if (p0 == ref.charAt(i)) {
				for (j = 1; j < m; ++j) {
					if (pattern.charAt(j) != ref.charAt(i + j)) {
						break;
					}
				}
				// j reaches m only when the inner loop ran to completion without a mismatch.
				if (j == m) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean equals(char c, char other) {
		return c == other;
	}

	public boolean equals(CharArrayReference ref, CharArrayReference other) {
		return ref.equals(other);
	}

	public int compare(CharArrayReference left, CharArrayReference right) {
		final int n = left.length();
		final int m = right.length();
		final int min = Math.min(n, m);
		for (int i = 0; i < min; ++i) {
			final char a = left.charAt(i);
			final char b = right.charAt(i);
			if (a < b) {
				return (-1);
			} else if (a > b) {
				return (+1);
			}
		}
		// Order follows raw char values, so 'Z' (90) sorts before 'a' (97); with equal prefixes
		// the shorter string comes first.
		return n < m ? -1 : n > m ? +1 : 0;
	}

	public void indexOf(int[] result, CharArrayReference source, CharArrayReference target) {
		assert result != null && result.length == 2;
		assert source != null;
		assert target != null;
		// Both slots start at -1, so a failed search leaves [-1, -1]; an empty target instead
		// yields [0, 0].
		result[0] = (-1);
		result[1] = (-1);
		final int n = source.length();
		final int m = target.length();
		if (m == 0) {
			result[0] = 0;
			result[1] = 0;
			return;
		}
		int i, j;
		final char firstChar = target.charAt(0);
		for (i = 0; (i + m) <= n; ++i) {
			if (source.charAt(i) == firstChar) {
				for (j = 1; j < m; ++j) {
					if (target.charAt(j) != source.charAt(i + j)) {
						break;
					}
				}
				if (j == m) {
					result[0] = i;
					result[1] = i + m;
					return;
				}
			}
		}
	}

	public static CodepointCollation getInstance() {
		return INSTANCE;
	}

}
