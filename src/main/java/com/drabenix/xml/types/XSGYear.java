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
		return YEAR;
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

	public int safeCompare(XSGYear other)
	{
		return instant().compareTo(other.instant());
	}
}
