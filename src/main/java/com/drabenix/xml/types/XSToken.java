package com.drabenix.xml.types;

/**
 * xs:token: a string with collapsed whitespace.
 */
public class XSToken extends XSNormalizedString
{
	public int getTypeId()
	{
		return 50;
	}

	protected String whitespace(String lexical)
	{
		// Collapsing also turns tabs and newlines into spaces, so it covers what the parent's
		// replacing did.
		return Lexical.collapse(lexical);
	}
}
