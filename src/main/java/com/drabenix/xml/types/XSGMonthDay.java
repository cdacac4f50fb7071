package com.drabenix.xml.types;

/**
 * xs:gMonthDay: a recurring day of a year, as --MM-DD with an optional time zone.
 */
public class XSGMonthDay extends AbstractParsedType
{
	public int getTypeId()
	{
		return 25;
	}

	protected int getFormat()
	{
		// Both flags together: the form holds a month and a day.
		return MONTH | DAY;
	}
}
