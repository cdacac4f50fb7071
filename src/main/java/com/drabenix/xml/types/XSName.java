/*
 * Validates the token with Lexical.isName(value, true).
 */
package com.drabenix.xml.types;

/**
 * xs:Name: an XML name.
 */
public class XSName extends XSToken
{
	public int getTypeId()
	{
		return 36;
	}

	protected boolean isValid(String value)
	{
		return Lexical.isName(value, true);
	}
}
