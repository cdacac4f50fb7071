package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * xdt:dayTimeDuration: a duration of days, hours, minutes and seconds. It also gives time zones
 * (from -PT14H to PT14H in whole minutes).
 */
public class XSDayTimeDuration extends XSDuration
{
	/**
	 * 14 hours in seconds: 50400.
	 */
	private static final BigDecimal LIMIT = BigDecimal.valueOf(14 * 3600);

	public XSDayTimeDuration()
	{
	}

	public XSDayTimeDuration(String lexical)
	{
		attach(lexical);
	}

	public XSDayTimeDuration(CharArrayReference lexical)
	{
		attach(lexical);
	}

	public XSDayTimeDuration(char[] array, int offset, int length)
	{
		attach(array, offset, length);
	}

	public int getTypeId()
	{
		return 16;
	}

	protected boolean hasMonths()
	{
		return false;
	}

	/**
	 * Sets the duration from a signed number of seconds.
	 */
	public void attachLong(long seconds)
	{
		// The sign is kept apart from the magnitude. For example, -90 gives a negative duration of
		// 90 seconds.
		attachValue(seconds < 0, BigInteger.ZERO, BigDecimal.valueOf(seconds).abs());
	}

	/**
	 * True when the duration is a legal time zone: whole minutes from -PT14H to PT14H, or empty (no
	 * time zone, which adjustToTimezone removes).
	 */
	public boolean isLegalTimeZone()
	{
		if (isEmpty())
			return true;
		if (!validate())
			return false;
		// m_seconds holds the magnitude, so one bound covers both signs. PT5H30M passes and
		// PT1M30S fails.
		return m_seconds.compareTo(LIMIT) <= 0 && m_seconds.remainder(BigDecimal.valueOf(60)).signum() == 0;
	}

	/**
	 * The signed number of minutes of a time zone.
	 */
	int getTimeZoneMinutes()
	{
		// Integer division truncates toward zero. For example, -PT5H30M gives -330.
		return getTotalSecondsDecimal().intValue() / 60;
	}
}
