package com.drabenix.xml.types;

/**
 * xs:IDREF: an NCName referring to an ID.
 */
public class XSIdRef extends XSNCName
{
	/**
	 * Same lexical rule as XSId; the two differ by type id alone.
	 */
	public int getTypeId()
	{
		return 30;
	}
}
