package com.drabenix.xml.types;

/**
 * xs:gDay: a recurring day of a month, as ---DD with an optional time zone.
 */
public class XSGDay extends AbstractParsedType
{
	public int getTypeId()
	{
		return 23;
	}

	/**
	 * These flags choose the date parts the form holds: the day only.
	 */
	protected int getFormat()
	{
		return DAY;
	}
}
