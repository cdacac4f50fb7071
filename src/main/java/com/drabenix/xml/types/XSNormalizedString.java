package com.drabenix.xml.types;

/**
 * xs:normalizedString: a string whose tabs and line ends are replaced by spaces.
 */
public class XSNormalizedString extends XSString
{
	public int getTypeId()
	{
		return 43;
	}

	protected String whitespace(String lexical)
	{
		// Replacing keeps runs of spaces and the ends: "a\t\tb" gives "a  b".
		return Lexical.replace(lexical);
	}
}
