package com.drabenix.xml.types;

/**
 * Helpers for times counted in milliseconds.
 */
public final class DateHelper
{
	private DateHelper()
	{
	}

	/**
	 * The milliseconds within the second of a (non-negative) count of milliseconds.
	 */
	public static int getMillisecond(long milliseconds)
	{
		// Java's % keeps the sign of the dividend, so a negative count would give a value from
		// -999 to 0.
		return (int) (milliseconds % 1000);
	}
}
