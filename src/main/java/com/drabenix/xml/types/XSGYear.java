package com.drabenix.xml.types;

/**
 * xs:gYear: a year, as -?YYYY with an optional time zone.
 */
public class XSGYear extends AbstractParsedType
{
	public int getTypeId()
	{
		return 26;
	}

	protected int getFormat()
	{
		// The year flag alone; XSGYearMonth adds the month flag.
		return YEAR;
	}
}
