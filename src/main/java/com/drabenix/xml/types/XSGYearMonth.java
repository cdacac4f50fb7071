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
		return YEAR | MONTH;
	}

	protected boolean parse(String lexical)
	{
		return parseDate(lexical);
	}

	protected String canonical()
	{
		return formatDate();
	}

	protected boolean convert(TypedValue source)
	{
		return convertDate(source);
	}

	protected int compareValue(TypedValue other) throws com.drabenix.error.TLException
	{
		return other instanceof AbstractParsedType ? compareDates((AbstractParsedType) other) : super.compareValue(other);
	}

	public int safeCompare(XSGYearMonth other)
	{
		return instant().compareTo(other.instant());
	}
}
