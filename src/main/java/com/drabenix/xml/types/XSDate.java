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

	public void attach(int year, int month, int day, boolean hasTimeZone, int timeZone)
	{
		// The time of day is zero. Only the date fields and time zone carry meaning.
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
		// instant() is scaled by 1000 to give milliseconds. Any smaller fraction is truncated.
		return instant().movePointRight(3).longValue();
	}
}
