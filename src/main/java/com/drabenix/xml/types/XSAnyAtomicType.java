package com.drabenix.xml.types;

/**
 * xdt:anyAtomicType, the base of the atomic types.
 */
public class XSAnyAtomicType extends XSAnySimpleType
{
	/**
	 * Every lexical form is valid and kept as it stands.
	 */
	public int getTypeId()
	{
		return 3;
	}
}
