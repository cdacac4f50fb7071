package com.drabenix.xml.types;

/**
 * Whitespace processing and name checks shared by the lexical parsers of the types.
 */
final class Lexical
{
	private Lexical()
	{
	}

	/**
	 * The whitespace facet "collapse": trims and folds each run of blanks into one space.
	 */
	static String collapse(String s)
	{
		int n = s.length();
		// A string with no blank at either end, no tab, newline or carriage return, and no two
		// spaces in a row is returned without running the regex.
		boolean clean = n == 0 || (!isBlank(s.charAt(0)) && !isBlank(s.charAt(n - 1)));
		for (int i = 0; clean && i < n; i++)
		{
			char c = s.charAt(i);
			// charAt(i + 1) stays in range because the last char is known not to be blank, so a
			// space is never last here.
			clean = c != '\t' && c != '\n' && c != '\r' && (c != ' ' || s.charAt(i + 1) != ' ');
		}
		if (clean)
			return s;
		String t = WHITESPACE.matcher(s).replaceAll(" ");
		// After replaceAll, at most one space is left at each end.
		int start = t.startsWith(" ") ? 1 : 0;
		// The length check covers an all-blank input: " " gives start 1, end stays 1, and the
		// result is "".
		int end = t.endsWith(" ") && t.length() > start ? t.length() - 1 : t.length();
		return t.substring(start, end);
	}

	private static final java.util.regex.Pattern WHITESPACE = java.util.regex.Pattern.compile("[ \t\n\r]+");

	/**
	 * The whitespace facet "replace": each tab, newline and carriage return becomes a space.
	 */
	static String replace(String s)
	{
		return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
	}

	static boolean isBlank(char c)
	{
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	static boolean isNameStart(char c, boolean colon)
	{
		return Character.isLetter(c) || c == '_' || (colon && c == ':')
			|| (c >= 0xC0 && c != 0xD7 && c != 0xF7 && !Character.isDigit(c) && Character.getType(c) != Character.OTHER_PUNCTUATION);
	}

	static boolean isNameChar(char c, boolean colon)
	{
		return isNameStart(c, colon) || Character.isDigit(c) || c == '-' || c == '.' || c == 0xB7
			|| Character.getType(c) == Character.NON_SPACING_MARK || Character.getType(c) == Character.COMBINING_SPACING_MARK;
	}

	/**
	 * True for an XML Name (colon allowed) or, without colon, an NCName.
	 */
	static boolean isName(CharSequence s, boolean colon)
	{
		int n = s.length();
		if (n == 0 || !isNameStart(s.charAt(0), colon))
			return false;
		for (int i = 1; i < n; i++)
			if (!isNameChar(s.charAt(i), colon))
				return false;
		return true;
	}

	static boolean isNMToken(CharSequence s)
	{
		int n = s.length();
		if (n == 0)
			return false;
		// Unlike a Name, an NMToken may start with any name char, colon included.
		for (int i = 0; i < n; i++)
			if (!isNameChar(s.charAt(i), true))
				return false;
		return true;
	}

	/**
	 * True for a QName: an NCName, or two NCNames joined by one colon.
	 */
	static boolean isQName(CharSequence s)
	{
		String t = s.toString();
		int colon = t.indexOf(':');
		// Only the first colon splits; a second colon falls in the local part and fails the NCName
		// check, so "a:b:c" and ":a" are no QNames.
		return colon < 0 ? isName(t, false)
			: isName(t.substring(0, colon), false) && isName(t.substring(colon + 1), false);
	}
}
