package com.drabenix.xml.types;

/**
 * xs:xpath: the token of an XPath expression (of an identity constraint).
 */
public class XSXPath extends XSToken
{
	public int getTypeId()
	{
		// Collapses whitespace as XSToken does. XSRestrictedXPath extends this class with id 57.
		return 58;
	}
}
