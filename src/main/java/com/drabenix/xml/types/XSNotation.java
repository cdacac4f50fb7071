package com.drabenix.xml.types;

/**
 * xs:NOTATION: a qualified name naming a notation.
 */
public class XSNotation extends AbstractQualifiedType
{
	/**
	 * Qualified name handling is inherited; only the type id is set here.
	 */
	public int getTypeId()
	{
		return 44;
	}
}
