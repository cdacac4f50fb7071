package com.drabenix.xml.types;

/**
 * xs:ID: an NCName identifying an element.
 */
public class XSId extends XSNCName
{
	/**
	 * Lexical checking is inherited from XSNCName; only the type id differs.
	 */
	public int getTypeId()
	{
		return 29;
	}
}
