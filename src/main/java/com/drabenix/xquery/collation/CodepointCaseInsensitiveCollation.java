/*
 * Implements a collation that compares, hashes and searches text one UTF-16 char at a time,
 * treating two chars as equal when they are identical or Character.toLowerCase maps them to the
 * same value. hashCode and compare lower every char before using it, so case variants hash and
 * order alike. contains and indexOf share one scan: match the lowered first pattern char, then
 * verify the remaining chars one by one.
 */
package com.drabenix.xquery.collation;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;

public class CodepointCaseInsensitiveCollation extends Collation {

	public static final CharArrayReference URI = new CharString(
			"http://www.tigerlogic.com/collation/codepoint/case-insensitive/");

	private static final CodepointCaseInsensitiveCollation INSTANCE = new CodepointCaseInsensitiveCollation();

	private CodepointCaseInsensitiveCollation() {
	}

	/**
	 * Multiplies by 31 through (hash << 5) - hash and adds each lowered char; for "Ab" that gives
	 * 97, then 97*31+98 = 3105, the same as for "ab". Empty input hashes to 0, and overflow wraps
	 * silently.
	 */
	public int hashCode(CharArrayReference ref) {
		int hash = 0;
		final int n = ref.length();
		for (int i = 0; i < n; ++i) {
			hash = ((hash << 5) - hash) + Character.toLowerCase(ref.charAt(i));
		}
		return hash;
	}

	public CharArrayReference getURI() {
		return URI;
	}

	public boolean startsWith(CharArrayReference ref, CharArrayReference pattern) {
		return Strings.startsWithIgnoreCase(ref, pattern);
	}

	public boolean endsWith(CharArrayReference ref, CharArrayReference pattern) {
		return Strings.endsWithIgnoreCase(ref, pattern);
	}

	public boolean contains(CharArrayReference ref, CharArrayReference pattern) {
		final int n = ref.length();
		final int m = pattern.length();
		if (n < m) {
			return false;
		} else if (m == 0) {
			return true;
		}
		int i, j;
		char chars = Character.toLowerCase(pattern.charAt(0));
		// Stops once fewer than m chars remain, so charAt(i + j) never reads past the end.
		for (i = 0; i + m <= n; ++i) {
			char c = ref.charAt(i);
			// The pattern's first char is already lowered, so only the source char needs lowering.
			if (chars == c || chars == Character.toLowerCase(c)) {
				for (j = 1; j < m; ++j) {
					char c1 = ref.charAt(i + j);
					char p1 = pattern.charAt(j);
					if (c1 != p1 && Character.toLowerCase(c1) != Character.toLowerCase(p1)) {
						break;
					}
				}
				if (j == m) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Matches when c equals other or both are equal once lowered, so equals('a','A') and
	 * equals('A','a') are both true.
	 */
	public boolean equals(char c, char other) {
		return c == other || Character.toLowerCase(c) == Character.toLowerCase(other);
	}

	public boolean equals(CharArrayReference ref, CharArrayReference other) {
		return Strings.equalsIgnoreCase(ref, other);
	}

	public int compare(CharArrayReference a, CharArrayReference b) {
		final int n = a.length();
		final int m = b.length();
		final int min = Math.min(n, m);
		for (int i = 0; i < min; ++i) {
			char c = Character.toLowerCase(a.charAt(i));
			char d = Character.toLowerCase(b.charAt(i));
			if (c < d) {
				return (-1);
			} else if (c > d) {
				return (+1);
			}
		}
		// With a shared prefix the shorter string sorts first, e.g. "ab" before "AbC".
		return n < m ? -1 : n > m ? +1 : 0;
	}

	public void indexOf(int[] result, CharArrayReference source, CharArrayReference target) {
		assert result != null && result.length == 2;
		assert source != null;
		assert target != null;

		result[0] = (-1);
		result[1] = (-1);

		final int n = source.length();
		final int m = target.length();

		// An empty target matches at the start, giving the empty span [0, 0].
		if (m == 0) {
			result[0] = 0;
			result[1] = 0;
			return;
		}

		int i, j;

		final char chars = Character.toLowerCase(target.charAt(0));

		for (i = 0; (i + m) <= n; ++i) {
			char c = source.charAt(i);
			if (c == chars || Character.toLowerCase(c) == chars) {
				for (j = 1; j < m; ++j) {
					char c1 = source.charAt(i + j);
					char p1 = target.charAt(j);
					if (c1 != p1 && Character.toLowerCase(c1) != Character.toLowerCase(p1)) {
						break;
					}
				}
				if (j == m) {
					// The span is half-open: source "xAbc" with target "ab" gives [1, 3].
					result[0] = i;
					result[1] = i + m;
					return;
				}
			}
		}
	}

	public static CodepointCaseInsensitiveCollation getInstance() {
		return INSTANCE;
	}

}
