package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;

/**
 * Decodes the digits of a character reference (&amp;#...; and &amp;#x...;).
 */
public final class CharReferenceDecoder {
	private CharReferenceDecoder() {
	}

	/**
	 * Returns the code point of hexadecimal digits, or -1 when they are empty, not all hexadecimal
	 * or beyond U+10FFFF.
	 */
	public static int getCodePointForHex(final CharArrayReference digits) {
		return decode(digits, 16);
	}

	/**
	 * Returns the code point of decimal digits, or -1 when they are empty, not all decimal or
	 * beyond U+10FFFF.
	 */
	public static int getCodePointForDecimal(final CharArrayReference digits) {
		return decode(digits, 10);
	}

	private static int decode(final CharArrayReference digits, final int radix) {
		final int n = digits.length();
		if (n == 0) {
			return -1;
		}
		int value = 0;
		for (int i = 0; i < n; i++) {
			// Character.digit also accepts non-ASCII digits, such as fullwidth ones.
			final int d = Character.digit(digits.charAt(i), radix);
			if (d < 0) {
				return -1;
			}
			value = value * radix + d;
			// Checked at each digit, so the int never overflows. Hex "110000" is 1114112, past
			// U+10FFFF, and gives -1; leading zeros are fine.
			if (value > Character.MAX_CODE_POINT) {
				return -1;
			}
		}
		return value;
	}
}
