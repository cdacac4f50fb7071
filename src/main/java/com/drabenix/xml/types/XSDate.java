package com.drabenix.xml.types;

/**
 * xs:date: a day, as -?YYYY-MM-DD with an optional time zone.
 */
public class XSDate extends AbstractParsedType
{
	public int getTypeId()
	{
		return 14;
	}

	protected int getFormat()
	{
		return DATE;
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

	public int safeCompare(XSDate other)
	{
		return instant().compareTo(other.instant());
	}

	public void attach(int year, int month, int day, boolean hasTimeZone, int timeZone)
	{
		attachFields(year, month, day, 0, 0, 0, 0, hasTimeZone, timeZone);
	}

	public void duplicate(XSDate other)
	{
		duplicateFrom(other);
	}

	/**
	 * The start of the day in milliseconds since the epoch.
	 */
	public long getDate()
	{
		return instant().movePointRight(3).longValue();
	}
}
