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

	protected int getFormat()
	{
		return DAY;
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

	public int safeCompare(XSGDay other)
	{
		return instant().compareTo(other.instant());
	}
}
