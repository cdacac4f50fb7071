package com.drabenix.util;

/**
 * The XML and XQuery character classes of the BMP characters, as bits of a mask per character.
 * Callers test a class with {@link #isOfType(char, short)}: 64 is a name start character, 128 a
 * name character (both XML 1.0 Names, ':' included), and a mask may combine several classes.
 */
public final class CharacterClasses {
	/** Letters (Unicode letter categories). */
	private static final short LETTER = 0x0001;
	/** XML whitespace: space, tab, CR, LF. */
	private static final short WHITESPACE = 0x0002;
	/** Hexadecimal digits: 0-9, a-f, A-F. */
	private static final short HEXADECIMAL = 0x0004;
	/** Decimal digits 0-9. */
	private static final short DECIMAL_DIGIT = 0x0008;
	/** The characters of XQuery text: XML Chars and the surrogate halves. */
	private static final short XQUERY_CHAR = 0x0010;
	/** The characters of a string value: XML Chars of the BMP. */
	private static final short SIMPLE_STRING = 0x0020;
	/** XML 1.0 NameStartChar. */
	private static final short NAME_START = 0x0040;
	/** XML 1.0 NameChar. */
	private static final short NAME_CHAR = 0x0080;
	/** Digits (Unicode Nd). */
	private static final short DIGIT = 0x0200;
	/** Combining marks (Unicode Mn, Mc). */
	private static final short MARK = (short) 0x8000;

	/**
	 * One entry for every char value from 0 to 0xFFFF, so MAP[c] never indexes out of range; it is
	 * filled once, at class load.
	 */
	private static final short[] MAP = new short[0x10000];

	static {
		for (int c = 0; c < MAP.length; c++) {
			int m = 0;
			if (Character.isLetter(c)) {
				m |= LETTER;
			}
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				m |= WHITESPACE;
			}
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
				m |= HEXADECIMAL;
			}
			if (c >= '0' && c <= '9') {
				m |= DECIMAL_DIGIT;
			}
			// XML Char within the BMP; the surrogate halves 0xD800-0xDFFF are left out here.
			final boolean xmlChar = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
			if (xmlChar) {
				m |= SIMPLE_STRING | XQUERY_CHAR;
			}
			// Surrogate halves count as XQuery text, so a supplementary character stored as a pair
			// passes char by char, but they never count as SIMPLE_STRING.
			if (c >= 0xD800 && c <= 0xDFFF) {
				m |= XQUERY_CHAR;
			}
			final boolean nameStart = c == ':' || c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
					|| (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
					|| (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
					|| (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
					|| (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD);
			// Every name start character is also a name character, so both bits are set.
			if (nameStart) {
				m |= NAME_START | NAME_CHAR;
			}
			// These are allowed in a name only after the first character.
			if (c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7 || (c >= 0x300 && c <= 0x36F) || c == 0x203F || c == 0x2040) {
				m |= NAME_CHAR;
			}
			// Unlike DECIMAL_DIGIT, this takes the decimal digits of every script, such as U+0660.
			if (Character.getType(c) == Character.DECIMAL_DIGIT_NUMBER) {
				m |= DIGIT;
			}
			if (Character.getType(c) == Character.NON_SPACING_MARK || Character.getType(c) == Character.COMBINING_SPACING_MARK) {
				m |= MARK;
			}
			MAP[c] = (short) m;
		}
	}

	private CharacterClasses() {
	}

	/**
	 * Returns true when c is in one of the classes of mask.
	 */
	public static boolean isOfType(final char c, final short mask) {
		// MARK is negative as a short and sign-extends, but any shared bit still makes the result
		// non-zero.
		return (MAP[c] & mask & 0xFFFF) != 0;
	}

	public static boolean isWhitespace(final char c) {
		return (MAP[c] & WHITESPACE) != 0;
	}

	public static boolean isLegalNameStart(final char c) {
		return (MAP[c] & NAME_START) != 0;
	}

	public static boolean isNameCharacter(final char c) {
		return (MAP[c] & NAME_CHAR) != 0;
	}

	public static boolean isHexidecimalCharacter(final char c) {
		return (MAP[c] & HEXADECIMAL) != 0;
	}

	/**
	 * Returns true for 0-9.
	 */
	public static boolean isDecimalDigit(final char c) {
		return (MAP[c] & DECIMAL_DIGIT) != 0;
	}

	/**
	 * Returns true for any Unicode decimal digit.
	 */
	public static boolean isDigit(final char c) {
		return (MAP[c] & DIGIT) != 0;
	}

	public static boolean isLetter(final char c) {
		return (MAP[c] & LETTER) != 0;
	}

	public static boolean isXQueryChar(final char c) {
		return (MAP[c] & XQUERY_CHAR) != 0;
	}

	public static boolean isSimpleStringCharacter(final char c) {
		return (MAP[c] & SIMPLE_STRING) != 0;
	}
}
