package com.drabenix.xml.types;

/**
 * xs:gMonth: a recurring month, as --MM with an optional time zone.
 */
public class XSGMonth extends AbstractParsedType
{
	public int getTypeId()
	{
		return 24;
	}

	/**
	 * The month alone; the other g types combine flags with |.
	 */
	protected int getFormat()
	{
		return MONTH;
	}
}
