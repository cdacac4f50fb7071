package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

/**
 * xs:anyURI: a URI reference (relative or absolute), compared and cast like a string.
 */
public class XSAnyURI extends AbstractParsedType
{
	public int getTypeId()
	{
		return 10;
	}

	/**
	 * True when the text is a URI reference: every '%' starts an escape of two hex digits and
	 * there is at most one '#'.
	 */
	public static boolean validate(CharArrayReference uri)
	{
		// Collapses first, so this static check agrees with parse.
		String s = Lexical.collapse(uri.toString());
		int n = s.length();
		boolean fragment = false;
		for (int i = 0; i < n; i++)
		{
			char c = s.charAt(i);
			if (c == '%')
			{
				// A '%' needs two hex digits after it. "a%20" passes, while "a%2" and a trailing
				// '%' fail.
				if (i + 2 >= n || Character.digit(s.charAt(i + 1), 16) < 0 || Character.digit(s.charAt(i + 2), 16) < 0)
					return false;
			}
			else if (c == '#')
			{
				if (fragment)
					return false;
				fragment = true;
			}
		}
		return true;
	}

	protected boolean parse(String lexical)
	{
		return validate(new com.drabenix.util.CharString(lexical));
	}

	protected String canonical()
	{
		return Lexical.collapse(toString());
	}

	protected int compareValue(TypedValue other) throws com.drabenix.error.TLException
	{
		// URIs compare with each other by canonical text. Against other types the arguments are
		// swapped for string comparison, so the sign is flipped.
		if (other instanceof XSAnyURI)
			return asString().compareTo(other.asString());
		return -XSString.compareStrings(other, this);
	}

	public boolean effectiveBooleanValue()
	{
		// True for any non-empty text.
		return m_length > 0;
	}
}
