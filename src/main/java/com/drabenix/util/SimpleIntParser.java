package com.drabenix.util;

/**
 * Parses decimal ints from character sequences without making Strings.
 */
public final class SimpleIntParser {
	private SimpleIntParser() {
	}

	/**
	 * Parses a whole sequence ("-12" gives -12).
	 * @throws NumberFormatException if it is not a decimal int.
	 */
	public static int parseInt(final CharSequence s) {
		// Parses within the sequence without making a substring. A leading '+' or '-' is allowed,
		// and values outside the int range throw NumberFormatException.
		return Integer.parseInt(s, 0, s.length(), 10);
	}

	/**
	 * Parses length characters from offset.
	 * @throws NumberFormatException if they are not a decimal int.
	 */
	public static int parseInt(final CharSequence s, final int offset, final int length) {
		// offset + length is the exclusive end.
		return Integer.parseInt(s, offset, offset + length, 10);
	}
}
