/*
 * Validates the token with Lexical.isNMToken.
 */
package com.drabenix.xml.types;

/**
 * xs:NMTOKEN: a name token.
 */
public class XSNMToken extends XSToken
{
	public int getTypeId()
	{
		return 39;
	}

	protected boolean isValid(String value)
	{
		return Lexical.isNMToken(value);
	}
}
