package com.drabenix.xml.types;

/**
 * xs:restrictedXPath: the token of a restricted XPath expression (of a selector or field).
 */
public class XSRestrictedXPath extends XSXPath
{
	public int getTypeId()
	{
		// A type id of its own, apart from XSXPath's 58. Whitespace collapsing is inherited
		// unchanged through XSXPath.
		return 57;
	}
}
