package com.drabenix.xml.types;

/**
 * xs:ENTITY: an NCName naming an unparsed entity.
 */
public class XSEntity extends XSNCName
{
	/**
	 * Validation comes from XSNCName; only the type id sets ENTITY apart.
	 */
	public int getTypeId()
	{
		return 21;
	}
}
