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

	protected int getFormat()
	{
		return MONTH;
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

	public int safeCompare(XSGMonth other)
	{
		return instant().compareTo(other.instant());
	}
}
