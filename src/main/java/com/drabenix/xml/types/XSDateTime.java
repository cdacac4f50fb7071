package com.drabenix.xml.types;

/**
 * xs:dateTime: a point in time, as -?YYYY-MM-DDThh:mm:ss(.s*) with an optional time zone.
 */
public class XSDateTime extends AbstractParsedType
{
	public int getTypeId()
	{
		return 15;
	}

	protected int getFormat()
	{
		return DATE_TIME;
	}

	public void attach(int year, int month, int day, int hour, int minute, int second, int millisecond,
		boolean hasTimeZone, int timeZone)
	{
		attachFields(year, month, day, hour, minute, second, millisecond, hasTimeZone, timeZone);
	}

	/**
	 * Sets the point in time of the milliseconds since the epoch, in the system's time zone.
	 */
	public void attach(long milliseconds)
	{
		// The offset of the default zone at that instant, converted from milliseconds to minutes.
		// For example, 3600000 gives 60.
		attachInstant(milliseconds, java.util.TimeZone.getDefault().getOffset(milliseconds) / 60000);
	}

	/**
	 * Sets the point in time of the milliseconds since the epoch, in a time zone in minutes.
	 */
	public void attach(long milliseconds, int timeZone)
	{
		attachInstant(milliseconds, timeZone);
	}

	public void duplicate(XSDateTime other)
	{
		duplicateFrom(other);
	}

	/**
	 * The point in time in milliseconds since the epoch.
	 */
	public long getDateTime()
	{
		return instant().movePointRight(3).longValue();
	}

	/** The year less 1900 (as java.util.Date has it). */
	public int getYears()
	{
		ensureParsed();
		// Year 1900 gives 0.
		return (int) m_year - 1900;
	}

	/** The month, from 0 (as java.util.Date has it). */
	public int getMonths()
	{
		ensureParsed();
		// January gives 0.
		return m_month - 1;
	}

	public int getDays()
	{
		ensureParsed();
		return m_day;
	}

	public int getHours()
	{
		ensureParsed();
		return m_hour;
	}

	public int getMinutes()
	{
		ensureParsed();
		return m_minute;
	}

	/**
	 * The whole seconds; an OverflowException when they have a fraction.
	 */
	public int getSeconds() throws OverflowException
	{
		ensureParsed();
		// Trailing zeros are dropped first, so 30.000 counts as whole seconds and 30.5 throws.
		if (m_second.stripTrailingZeros().scale() > 0)
			throw new OverflowException(toString());
		return m_second.intValue();
	}
}
