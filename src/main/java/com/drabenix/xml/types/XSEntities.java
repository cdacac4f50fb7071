package com.drabenix.xml.types;

/**
 * xs:ENTITIES: a list of ENTITYs.
 */
public class XSEntities extends XSList
{
	public int getTypeId()
	{
		return 20;
	}

	/**
	 * Each token is parsed and validated as an ENTITY.
	 */
	protected TypedValue newItem()
	{
		return new XSEntity();
	}
}
