package com.drabenix.xml.types;

/**
 * xdt:untyped, the type of unvalidated element content.
 */
public class XDTUntyped extends XSAnyType
{
	/**
	 * Every lexical form is valid and kept as it stands.
	 */
	public int getTypeId()
	{
		return 5;
	}
}
