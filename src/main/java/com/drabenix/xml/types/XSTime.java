package com.drabenix.xml.types;

/**
 * xs:time: a time of day, as hh:mm:ss(.s*) with an optional time zone.
 */
public class XSTime extends AbstractParsedType
{
	public int getTypeId()
	{
		return 49;
	}

	protected int getFormat()
	{
		return TIME;
	}

	public void attach(int hour, int minute, int second, int millisecond, boolean hasTimeZone, int timeZone)
	{
		// The date part is fixed, so every time is an instant on the same day and times compare by
		// instant alone.
		attachFields(1972, 12, 31, hour, minute, second, millisecond, hasTimeZone, timeZone);
	}

	public void duplicate(XSTime other)
	{
		duplicateFrom(other);
	}

	/**
	 * Rewrites a lexical form of 24:00:00 as 00:00:00.
	 */
	public void correctForMidnight()
	{
		// get(1) > 0 comes first so the two-character read stays in range. Only a lexical form
		// starting with "24" is rewritten.
		if (ensureParsed() && get(1) > 0 && m_array[get(0)] == '2' && m_array[get(0) + 1] == '4')
			attachFields();
	}

	/**
	 * The time (on 1972-12-31) in milliseconds since the epoch; an OverflowException when the
	 * seconds are finer than milliseconds.
	 */
	public long getTime(boolean milliseconds) throws OverflowException
	{
		java.math.BigDecimal value = instant().movePointRight(3);
		// Any fraction left after scaling by 1000 means precision finer than milliseconds. For
		// example, 1.0005 s becomes 1000.5.
		if (value.stripTrailingZeros().scale() > 0)
			throw new OverflowException(toString());
		return value.longValue();
	}

	/**
	 * The time (on 1972-12-31) in seconds since the epoch.
	 */
	public java.math.BigDecimal getTime()
	{
		return instant();
	}
}
