package com.drabenix.xml.types;

/**
 * xs:gYearMonth: a month of a year, as -?YYYY-MM with an optional time zone.
 */
public class XSGYearMonth extends AbstractParsedType
{
	public int getTypeId()
	{
		return 27;
	}

	protected int getFormat()
	{
		// Year and month flags together select the -?YYYY-MM form.
		return YEAR | MONTH;
	}
}
