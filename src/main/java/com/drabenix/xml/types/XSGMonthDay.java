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
		return MONTH | DAY;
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

	public int safeCompare(XSGMonthDay other)
	{
		return instant().compareTo(other.instant());
	}
}
