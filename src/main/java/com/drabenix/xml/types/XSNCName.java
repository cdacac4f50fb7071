/*
 * Validates with Lexical.isName(value, false), where XSName passes true, and extends XSName.
 */
package com.drabenix.xml.types;

/**
 * xs:NCName: an XML name without colons.
 */
public class XSNCName extends XSName
{
	public int getTypeId()
	{
		return 37;
	}

	public XSNCName()
	{
	}

	public XSNCName(com.drabenix.util.CharArrayReference value)
	{
		attach(value);
	}

	protected boolean isValid(String value)
	{
		return Lexical.isName(value, false);
	}
}
