package com.drabenix.xml.types;

/**
 * xs:anySimpleType, the base of the atomic and list types.
 */
public class XSAnySimpleType extends XSAnyType
{
	/**
	 * Every lexical form is valid and kept as it stands.
	 */
	public int getTypeId()
	{
		return 2;
	}
}
