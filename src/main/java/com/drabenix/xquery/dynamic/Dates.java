package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.Arithmetic;
import com.drabenix.xml.types.DateHelper;
import com.drabenix.xml.types.OverflowException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSAnyAtomicType;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSDuration;
import com.drabenix.xml.types.XSGDay;
import com.drabenix.xml.types.XSGMonth;
import com.drabenix.xml.types.XSGMonthDay;
import com.drabenix.xml.types.XSGYear;
import com.drabenix.xml.types.XSGYearMonth;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.internal.BaseContext;

import java.math.BigDecimal;

public class Dates
{
	/**
	 * The fixed zero offset used wherever no time zone is supplied, by the one-argument adjust
	 * calls.
	 */
	public static final XSDayTimeDuration IMPLICIT_TIMEZONE = new XSDayTimeDuration("PT0S");
	private static final int EQUAL = 0;
	private static final int JANUARY = 1;
	private static final int FEBRUARY = 2;
	private static final int MARCH = 3;
	private static final int APRIL= 4;
	private static final int MAY = 5;
	private static final int JUNE = 6;
	private static final int JULY = 7;
	private static final int AUGUST = 8;
	private static final int SEPTEMBER = 9;
	private static final int OCTOBER = 10;
	private static final int NOVEMBER = 11;
	private static final int DECEMBER = 12;
	/**
	 * Selectors telling addDurationToDateTime how to read the operand and which result type to
	 * write.
	 */
	private static final int DATE = 0;
  	private static final int TIME = 1;
  	private static final int DATE_TIME = 2;

  	/**
  	 * Selectors telling addDurationToDateTime which duration fields to read.
  	 */
  	private static final int DURATION = 0;
  	private static final int DAY_TIME_DURATION = 1;
  	private static final int YEAR_MONTH_DURATION = 2;
  	private static final int MONTH_DAY_DURATION = 3;
		private static final char TIME_SEPARATOR = ':';
		private static final char DATE_TIME_PADDING = '0';
  	private static final char NEGATIVE_INDICATOR = '-';
  	private static final char POSITIVE_INDICATOR = '+';
  	private static final char DURATION_INDICATOR = 'P';
  	private static final char TIME_INDICATOR = 'T';
  	private static final char YEAR_INDICATOR = 'Y';
  	private static final char MONTH_INDICATOR = 'M';
  	private static final char DAY_INDICATOR = 'D';
  	private static final char HOUR_INDICATOR = 'H';
  	private static final char MINUTE_INDICATOR = 'M';
  	private static final char SECOND_INDICATOR = 'S';
  	private static final int HOURS_UPPER_BOUND = 24;
  	private static final int MINUTES_UPPER_BOUND = 60;
  	private static final int SECONDS_UPPER_BOUND = 60;
	protected static final BigDecimal _0_ = new BigDecimal(0);
	protected static final BigDecimal _1_ = new BigDecimal(1);
	protected static final BigDecimal _60_ = new BigDecimal(60);
	protected static final BigDecimal _12_ = new BigDecimal(12);
	protected static final BigDecimal _NEG_12_ = _12_.negate();
	protected static final BigDecimal _24_ = new BigDecimal(24);

	public static final ClassInfo CLASS = new ClassInfo(Dates.class);

	/**
	 * Descriptors for the generated code. The parameter list begins with the result holder,
	 * followed by the operands in call order, and the last class is the return type; each must
	 * match one overload below exactly.
	 */
	public static final MethodInfo ADD_DATE_DTD =
		new MethodInfo(Dates.CLASS, "add",
			new Class[]{ XSDate.class, XSDate.class, XSDayTimeDuration.class },
			XSDate.class);

	public static final MethodInfo ADD_DATE_YMD =
		new MethodInfo(Dates.CLASS, "add",
			new Class[]{ XSDate.class, XSDate.class, XSYearMonthDuration.class },
			XSDate.class);

	public static final MethodInfo ADD_DATETIME_DTD =
		new MethodInfo(Dates.CLASS, "add",
			new Class[]{ XSDateTime.class, XSDateTime.class, XSDayTimeDuration.class },
			XSDateTime.class);

	public static final MethodInfo ADD_DATETIME_YMD =
		new MethodInfo(Dates.CLASS, "add",
			new Class[]{ XSDateTime.class, XSDateTime.class, XSYearMonthDuration.class },
			XSDateTime.class);

	public static final MethodInfo ADD_TIME_DTD =
		new MethodInfo(Dates.CLASS, "add",
			new Class[]{ XSTime.class, XSTime.class, XSDayTimeDuration.class },
			XSTime.class);

	public static final MethodInfo ADD_DTDS =
		new MethodInfo(Dates.CLASS, "add",
			new Class[]{ XSDayTimeDuration.class, XSDayTimeDuration.class, XSDayTimeDuration.class },
			XSDayTimeDuration.class);

	public static final MethodInfo ADD_YMDS =
		new MethodInfo(Dates.CLASS, "add",
			new Class[]{ XSYearMonthDuration.class, XSYearMonthDuration.class, XSYearMonthDuration.class },
			XSYearMonthDuration.class);

	public static final MethodInfo DIVIDE_YMD =
		new MethodInfo(Dates.CLASS, "divide",
			new Class[]{ XSYearMonthDuration.class, XSYearMonthDuration.class,
			XSDecimal.class, int.class },
			XSYearMonthDuration.class);

	public static final MethodInfo DIVIDE_YMD_BY_YMD =
		new MethodInfo(Dates.CLASS, "divide",
			new Class[]{ XSDecimal.class,
			XSYearMonthDuration.class, XSYearMonthDuration.class, int.class },
			XSDecimal.class);

	public static final MethodInfo DIVIDE_DTD =
		new MethodInfo(Dates.CLASS, "divide",
			new Class[]{ XSDayTimeDuration.class, XSDayTimeDuration.class,
			XSDecimal.class, int.class },
			XSDayTimeDuration.class);

	public static final MethodInfo DIVIDE_YMD_DOUBLE =
		new MethodInfo(Dates.CLASS, "divide",
			new Class[]{ XSYearMonthDuration.class, XSYearMonthDuration.class, XSDouble.class },
			XSYearMonthDuration.class);

	public static final MethodInfo DIVIDE_DTD_DOUBLE =
		new MethodInfo(Dates.CLASS, "divide",
			new Class[]{ XSDayTimeDuration.class, XSDayTimeDuration.class, XSDouble.class },
			XSDayTimeDuration.class);

	public static final MethodInfo DIVIDE_DTD_BY_DTD =
		new MethodInfo(Dates.CLASS, "divide",
			new Class[]{ XSDecimal.class,
				XSDayTimeDuration.class, XSDayTimeDuration.class, int.class },
			XSDecimal.class);

	public static final MethodInfo SUBTRACT_DATE_YMD =
		new MethodInfo(Dates.CLASS, "subtract",
			new Class[]{ XSDate.class, XSDate.class, XSYearMonthDuration.class },
			XSDate.class);

	public static final MethodInfo SUBTRACT_DATE_DTD =
		new MethodInfo(Dates.CLASS, "subtract",
			new Class[]{ XSDate.class, XSDate.class, XSDayTimeDuration.class },
			XSDate.class);

	public static final MethodInfo SUBTRACT_DATETIME_YMD =
		new MethodInfo(Dates.CLASS, "subtract",
			new Class[]{ XSDateTime.class, XSDateTime.class, XSYearMonthDuration.class },
			XSDateTime.class);

	public static final MethodInfo SUBTRACT_DATETIME_DTD =
		new MethodInfo(Dates.CLASS, "subtract",
			new Class[]{ XSDateTime.class, XSDateTime.class, XSDayTimeDuration.class },
			XSDateTime.class);

	public static final MethodInfo SUBTRACT_TIME_DTD =
		new MethodInfo(Dates.CLASS, "subtract",
			new Class[]{ XSTime.class, XSTime.class, XSDayTimeDuration.class },
			XSTime.class);

	public static final MethodInfo SUBTRACT_TIMES =
		new MethodInfo(Dates.CLASS, "subtract",
			new Class[]{ XSDayTimeDuration.class, XSTime.class, XSTime.class },
			XSDayTimeDuration.class);

	public static final MethodInfo SUBTRACT_DATES_YMD =
		new MethodInfo(Dates.CLASS, "subtract",
			new Class[]{ XSYearMonthDuration.class, XSDate.class, XSDate.class },
			XSYearMonthDuration.class);

	public static final MethodInfo SUBTRACT_DATES_DTD =
		new MethodInfo(Dates.CLASS, "subtract",
			new Class[]{ XSDayTimeDuration.class, XSDate.class, XSDate.class },
			XSDayTimeDuration.class);

	public static final MethodInfo SUBTRACT_DATETIMES_YMD =
		new MethodInfo(Dates.CLASS, "subtract",
			new Class[]{ XSYearMonthDuration.class, XSDateTime.class, XSDateTime.class },
			XSYearMonthDuration.class);

	public static final MethodInfo SUBTRACT_DATETIMES_DTD =
		new MethodInfo(Dates.CLASS, "subtract",
			new Class[]{ XSDayTimeDuration.class, XSDateTime.class, XSDateTime.class },
			XSDayTimeDuration.class);

	public static final MethodInfo SUBTRACT_DTDS =
		new MethodInfo(Dates.CLASS, "subtract",
			new Class[]{ XSDayTimeDuration.class, XSDayTimeDuration.class, XSDayTimeDuration.class },
			XSDayTimeDuration.class);

	public static final MethodInfo SUBTRACT_YMDS =
		new MethodInfo(Dates.CLASS, "subtract",
			new Class[]{ XSYearMonthDuration.class, XSYearMonthDuration.class, XSYearMonthDuration.class },
			XSYearMonthDuration.class);

	public static final MethodInfo MULTIPLY_DTD_DOUBLE =
		new MethodInfo(Dates.CLASS, "multiply",
			new Class[]{ XSDayTimeDuration.class, XSDayTimeDuration.class, XSDouble.class },
			XSDayTimeDuration.class);

	public static final MethodInfo MULTIPLY_YMD_DOUBLE =
		new MethodInfo(Dates.CLASS, "multiply",
			new Class[]{ XSYearMonthDuration.class, XSYearMonthDuration.class, XSDouble.class },
			XSYearMonthDuration.class);

	public static final MethodInfo MULTIPLY_DTD_DECIMAL =
		new MethodInfo(Dates.CLASS, "multiply",
			new Class[]{ XSDayTimeDuration.class, XSDayTimeDuration.class, XSDecimal.class },
			XSDayTimeDuration.class);

	public static final MethodInfo MULTIPLY_YMD_DECIMAL =
		new MethodInfo(Dates.CLASS, "multiply",
			new Class[]{ XSYearMonthDuration.class, XSYearMonthDuration.class, XSDecimal.class },
			XSYearMonthDuration.class);

	/**
	 * The compare descriptors take two operands and return an int of -1, 0 or 1.
	 */
	public static final MethodInfo COMPARE_DATETIMES =
		new MethodInfo(Dates.CLASS, "compare",
			new Class[]{ XSDateTime.class, XSDateTime.class }, int.class);

	public static final MethodInfo COMPARE_DATES =
		new MethodInfo(Dates.CLASS, "compare",
			new Class[]{ XSDate.class, XSDate.class }, int.class);

	public static final MethodInfo COMPARE_TIMES =
		new MethodInfo(Dates.CLASS, "compare",
			new Class[]{ XSTime.class, XSTime.class }, int.class);

	public static final MethodInfo COMPARE_GDAYS =
		new MethodInfo(Dates.CLASS, "compare",
			new Class[]{ XSGDay.class, XSGDay.class }, int.class);

	public static final MethodInfo COMPARE_GMONTHS =
		new MethodInfo(Dates.CLASS, "compare",
			new Class[]{ XSGMonth.class, XSGMonth.class }, int.class);

	public static final MethodInfo COMPARE_GMONTHDAYS =
		new MethodInfo(Dates.CLASS, "compare",
			new Class[]{ XSGMonthDay.class, XSGMonthDay.class }, int.class);

	public static final MethodInfo COMPARE_GYEARS =
		new MethodInfo(Dates.CLASS, "compare",
			new Class[]{ XSGYear.class, XSGYear.class }, int.class);

	public static final MethodInfo COMPARE_GYEARMONTHS =
		new MethodInfo(Dates.CLASS, "compare",
			new Class[]{ XSGYearMonth.class, XSGYearMonth.class }, int.class);

	public static final MethodInfo COMPARE_YEAR_MONTH_DURATIONS =
		new MethodInfo(Dates.CLASS, "compare",
			new Class[]{ XSYearMonthDuration.class, XSYearMonthDuration.class }, int.class);

	public static final MethodInfo COMPARE_DAY_TIME_DURATIONS =
		new MethodInfo(Dates.CLASS, "compare",
			new Class[]{ XSDayTimeDuration.class, XSDayTimeDuration.class }, int.class);

	public static final MethodInfo COMPARE_DURATIONS =
		new MethodInfo(Dates.CLASS, "compare",
			new Class[]{ XSDuration.class, XSDuration.class }, int.class);

	public static final MethodInfo DIVIDE_DTD_BY_INT =
		new MethodInfo(Dates.CLASS, "divide",
			new Class[]{ XSDayTimeDuration.class, XSDayTimeDuration.class,
				int.class, int.class },
			XSDayTimeDuration.class);

	public static final MethodInfo DIVIDE_YMD_BY_INT =
		new MethodInfo(Dates.CLASS, "divide",
			new Class[]{ XSYearMonthDuration.class, XSYearMonthDuration.class,
				int.class, int.class },
			XSYearMonthDuration.class);

/**
 *     Compares two dates with respect to any missing
 *     fields, as well as to the time zone.
 * @param lhs
 *      The date on the first side of the compare clause.
 * @param rhs
 *      The date on the second side of the compare clause.
 * @return integer
 *      0 when equal, -1 when lhs < rhs, 1 when lhs > rhs
 **/
	public static int compare(XSDate lhs, XSDate rhs)
	{
		assert lhs != null && !lhs.isEmpty();
		assert rhs != null && !rhs.isEmpty();
		return lhs.safeCompare(rhs);
	}

/**
 *     Compares two dateTimes with respect to any missing
 *     fields, as well as to the time zone.
 * @param lhs
 *      The dateTime on the first side of the compare clause.
 * @param rhs
 *      The dateTime on the second side of the compare clause.
 * @return integer
 *      0 when equal, -1 when lhs < rhs, 1 when lhs > rhs
 **/
	public static int compare(XSDateTime lhs, XSDateTime rhs)
	{
		assert lhs != null && !lhs.isEmpty();
		assert rhs != null && !rhs.isEmpty();
		return lhs.safeCompare(rhs);
	}

/**
 *     Compares two times with respect to any missing
 *     fields, as well as to the time zone.
 * @param lhs
 *      The time on the first side of the compare clause.
 * @param rhs
 *      The time on the second side of the compare clause.
 * @return integer
 *      0 when equal, -1 when lhs < rhs, 1 when lhs > rhs
 **/
	public static int compare(XSTime lhs, XSTime rhs)
	{
		assert lhs != null && !lhs.isEmpty();
		assert rhs != null && !rhs.isEmpty();
		return lhs.safeCompare(rhs);
	}

/**
 *     Compares two day boundaries.
 *     @return 0 when equal, -1 when lhs < rhs, 1 when lhs > rhs.
 *     @param rhs - an instance of a GDay object.
 *     @param lhs - an instance of a GDay object.
 **/
	public static int compare(XSGDay lhs, XSGDay rhs)
	{
		assert lhs != null && !lhs.isEmpty();
		assert rhs != null && !rhs.isEmpty();
		return lhs.safeCompare(rhs);
	}

/**
 *     Compares two gMonths with respect to any missing
 *     fields, as well as to the time zone.
 *     @return integer 0 when equal, -1 when lhs < rhs, 1 when lhs > rhs
 *     @param lhs - an instance of GMonth.
 *     @param rhs - an instance of GMonth.
 **/
	public static int compare(XSGMonth lhs, XSGMonth rhs)
	{
		assert lhs != null && !lhs.isEmpty();
		assert rhs != null && !rhs.isEmpty();
		return lhs.safeCompare(rhs);
	}

/**
 *     Compares two gMonthDays with respect to any missing
 *     fields, as well as to the time zone.
 *     @return integer 0 when equal, -1 when lhs < rhs, 1 when lhs > rhs
 *     @param lhs - an instance of a GMonthDay object.
 *     @param rhs - an instance of a GMonthDay object.
 **/
	public static int compare(XSGMonthDay lhs, XSGMonthDay rhs)
	{
		assert lhs != null && !lhs.isEmpty();
		assert rhs != null && !rhs.isEmpty();
		return lhs.safeCompare(rhs);
	}

/**
 *     Compares two gYears with respect to any missing
 *     fields, as well as to the time zone.
 *     @return integer 0 when equal, -1 when lhs < rhs, 1 when lhs > rhs
 *     @param lhs - an instance of a GYear object.
 *     @param rhs - an instance of a GYear object.
 **/
	public static int compare(XSGYear lhs, XSGYear rhs)
	{
		assert lhs != null && !lhs.isEmpty();
		assert rhs != null && !rhs.isEmpty();
		return lhs.safeCompare(rhs);
	}

/**
 *     Compares two GYearMonths with respect to any missing
 *     fields, as well as to the time zone.
 *     @param lhs - an instance of a GYearMonth object.
 *     @param rhs - an instance of a GYearMonth object.
 **/
	public static int compare(XSGYearMonth lhs, XSGYearMonth rhs)
	{
		assert lhs != null && !lhs.isEmpty();
		assert rhs != null && !rhs.isEmpty();
		return lhs.safeCompare(rhs);
	}

/**
 *     Sets the result dateTime from a count of milliseconds.
 **/
	public static XSDateTime fromMilliseconds(XSDateTime result, XSLong milliseconds)
	{
		// The result is overwritten from the count of milliseconds and returned; no other field of
		// result is kept.
		result.attach(milliseconds.getLongValue());
		return result;
	}

/**
 *     Joins a date and a time into a dateTime; the time zone is taken from
 *     whichever operand has one, and both must agree when both have one.
 **/
	public static XSDateTime fnDateTime(XSDateTime result, XSDate date, XSTime time)
		throws TLException
	{
		// If either part is empty, the result is empty and neither operand is touched.
		if ( date.isEmpty() || time.isEmpty() )
		{
			result.makeEmpty();
			return result;
		}

		time.correctForMidnight();
		boolean dateHasTimeZone = date.hasExplicitTimeZone();
		boolean timeHasTimeZone = time.hasExplicitTimeZone();
		int timeZoneLength = 0;
		int dateLength = date.length();
		int timeLength = time.length();

		// get(6)/get(7) of a date and get(8)/get(9) of a time give the time zone's start and length
		if ( dateHasTimeZone )
		{
			// When both parts have a zone, the offsets must match; otherwise an error is reported
			// through the dynamic context. The time's zone is dropped from its length so that it
			// is not copied twice.
			if ( timeHasTimeZone )
			{
				if ( date.getTimeZoneOffset() != time.getTimeZoneOffset() )
					DynamicContext.getInstance().error(
						DynamicException.fnDateTimeZonesInconsistent(date.toString(), time.toString()));
				timeLength -= time.get(9);
			}
			timeZoneLength = date.get(7);
			dateLength -= timeZoneLength;
		}
		else if ( timeHasTimeZone )
		{
			timeZoneLength = time.get(9);
			timeLength -= timeZoneLength;
		}

		// The result is laid out as the date's characters, then 'T', then the time's characters,
		// then at most one zone suffix. The zone comes from the date if it has one, otherwise from
		// the time. For example, "2002-10-10" and "12:00:00Z" give "2002-10-10T12:00:00Z". The
		// extra 1 in the allocation is for the 'T'.
		result.allocate(dateLength + timeLength + timeZoneLength + 1);
		char[] array = result.getArray();
		int offset = result.getOffset();
		System.arraycopy(date.getArray(), date.getOffset(), array, offset, dateLength);
		array[dateLength] = TIME_INDICATOR;
		System.arraycopy(time.getArray(), time.getOffset(), array, offset + dateLength + 1, timeLength);
		if ( dateHasTimeZone )
			System.arraycopy(date.getArray(), date.get(6), array, offset + dateLength + timeLength + 1, timeZoneLength);
		else if ( timeHasTimeZone )
			System.arraycopy(time.getArray(), time.get(8), array, offset + dateLength + timeLength + 1, timeZoneLength);

		return result;
	}

/**
 *     Compares two XSYearMonthDurations.
 *     @return 0 when equal, -1 when lhs < rhs, and 1 when lhs > rhs.
 *     @param lhs - an instance of a XSYearMonthDuration object.
 *     @param rhs - an instance of a XSYearMonthDuration object.
 **/
	public static int compare(XSYearMonthDuration lhs, XSYearMonthDuration rhs)
		throws TLException
	{
		assert lhs != null : "Dates::compare( XSYearMonthDuration, XSYearMonthDuration ): lhs typedValue is null.";
		assert rhs != null : "Dates::compare( XSYearMonthDuration, XSYearMonthDuration ): rhs typedValue is null.";

		return lhs.compare(rhs);
	}

/**
 *     Compares two XSDurations.
 *     @return 0 when equal, -1 when lhs < rhs, and 1 when lhs > rhs.
 *     @param lhs - an instance of a XSDuration object.
 *     @param rhs - an instance of a XSDuration object.
 **/
	public static int compare(XSDuration lhs, XSDuration rhs)
		throws TLException
	{
		// Durations of a mixed kind are compared by total months first and total seconds only when
		// the months tie. Both differences are computed as long and then cast to int, and only
		// their sign is used. If a total does not fit in a long, the same differences are taken
		// with BigDecimal and reduced to -1, 0 or 1.
		assert lhs != null;
		assert rhs != null;

		int lhsType;
		int rhsType;

		lhsType = lhs.getTypeId();
		rhsType = rhs.getTypeId();

		// values of type ids 55 and 16 compare directly within their own type,
		// and across the two types are only equal when both are zero
		if (lhsType == 55)
		{
			if (rhsType == 55)
				return lhs.compare(rhs);
			else if (rhsType == 16)
				return lhs.isZero() && rhs.isZero() ? EQUAL : -1;
		}
		else if (lhsType == 16)
		{
			if (rhsType == 16)
				return lhs.compare(rhs);
			else if (rhsType == 55)
				return lhs.isZero() && rhs.isZero() ? EQUAL : -1;
		}

		int mC;
		int dtC;
		try
		{
			mC = (int)(lhs.getTotalMonths() - rhs.getTotalMonths());
			dtC = (int)(lhs.getTotalSeconds() - rhs.getTotalSeconds());
		}
		catch (OverflowException o)
		{
			// compareTo against zero reduces the exact difference to -1, 0 or 1, which the tests
			// below read exactly as they read the long differences.
			mC = lhs.getTotalMonthsDecimal().subtract(rhs.getTotalMonthsDecimal()).compareTo(Arithmetic._0_);
			dtC = lhs.getTotalSecondsDecimal().subtract(rhs.getTotalSecondsDecimal()).compareTo(Arithmetic._0_);
		}

		if (mC > 0) return 1;
		else if (mC < 0) return -1;
		else if (dtC > 0) return 1;
		else if (dtC < 0) return -1;
		else return 0;
	}

/**
 *     Compares two XSDayTimeDurations.
 *     @return 0 when equal, -1 when lhs < rhs, and 1 when lhs > rhs.
 *     @param lhs - an instance of a XSDayTimeDuration object.
 *     @param rhs - an instance of a XSDayTimeDuration object.
 **/
	public static int compare(XSDayTimeDuration lhs, XSDayTimeDuration rhs)
		throws TLException
	{
		assert lhs != null : "Dates::compare( XSDayTimeDuration, XSDayTimeDuration ): lhs typedValue is null.";
		assert rhs != null : "Dates::compare( XSDayTimeDuration, XSDayTimeDuration ): rhs typedValue is null.";

		return lhs.compare(rhs);
	}

	/**
	 * Equality of durations as the compare of the left operand yielding 0.
	 */
	public static boolean equals(XSDuration lhs, XSDuration rhs)
		throws TLException
	{
		assert lhs != null : "Dates::equals( XSDuration, XSDuration ): lhs typedValue is null.";

		return (lhs.compare(rhs) == EQUAL);
	}

/**
 *      Adds a year-month duration to a date.
 * @param result
 *      The XSDate where the result of the operation is to be placed.
 * @param first
 *      The XSDate being added to.
 * @param second
 *      The XSYearMonthDuration being added to first.
 * @return XSDate
 *      The XSDate representing the new date upon completion of the operation.
 **/
	public static XSDate add(XSDate result, XSDate first, XSYearMonthDuration second)
	{
    addDurationToDateTime( result, first, second, DATE,
      DATE, YEAR_MONTH_DURATION, false );
    return result;
 }

/**
 *      Adds a day-time duration to a date.
 * @param result
 *      The XSDate where the result of the operation is to be placed.
 * @param first
 *      The XSDate being added to.
 * @param second
 *      The XSDayTimeDuration being added to first.
 * @return XSDate
 *      The XSDate representing the new date upon completion of the operation.
 **/
	public static XSDate add(XSDate result, XSDate first, XSDayTimeDuration second)
	{
    addDurationToDateTime( result, first, second, DATE,
      DATE, DAY_TIME_DURATION, false );
    return result;
	}

/**
 *      Function which performs an add operation with respect to two XSYearMonthDurations.
 * @param XSYearMonthDuration result
 *      The XSYearMonthDuration where the result of the operation is to be placed.
 * @param XSYearMonthDuration first
 *      The XSYearMonthDuration representing the first operand.
 * @param XSYearMonthDuration second
 *      The XSYearMonthDuration representing the second operand.
 * @return XSYearMonthDuration
 *      The XSYearMonthDuration representing the sum.
 **/
	public static XSYearMonthDuration add(XSYearMonthDuration result, XSYearMonthDuration first,
		XSYearMonthDuration second)
	{
		addYearMonthDurations(result,first,second,false);
		return result;
	}

/**
 *      Adds a year-month duration to a dateTime.
 * @param result
 *      The XSDateTime where the result of the operation is to be placed.
 * @param first
 *      The XSYearMonthDuration being added to second.
 * @param second
 *      The XSDateTime being added to.
 * @return XSDateTime
 *      The XSDateTime representing the new time upon completion of the operation.
 **/
	public static XSDateTime add(XSDateTime result, XSYearMonthDuration first, XSDateTime second)
	{
    addDurationToDateTime( result, second, first, DATE_TIME,
      DATE_TIME, YEAR_MONTH_DURATION, false );
    return result;
  }

/**
 *      Adds a year-month duration to a date.
 * @param result
 *      The XSDate where the result of the operation is to be placed.
 * @param first
 *      The XSYearMonthDuration being added to second.
 * @param second
 *      The XSDate being added to.
 * @return XSDate
 *      The XSDate representing the new date upon completion of the operation.
 **/
	public static XSDate add(XSDate result, XSYearMonthDuration first, XSDate second)
	{
    addDurationToDateTime( result, second, first, DATE,
      DATE, YEAR_MONTH_DURATION, false );
    return result;
	}

	 /**
	 *      Adds a day-time duration to a time.
	 * @param result
	 *      The XSTime where the result of the operation is to be placed.
	 * @param first
	 *      The XSDayTimeDuration being added to second.
	 * @param second
	 *      The XSTime being added to.
	 * @return XSTime
	 *      The XSTime representing the new time upon completion of the operation.
	 **/
	public static XSTime add(XSTime result, XSDayTimeDuration first, XSTime second)
	{
    addDurationToDateTime( result, second, first, TIME, TIME,
      DAY_TIME_DURATION, false );
    return result;
	}

 /**
	*      Adds a day-time duration to a date.
	* @param result
	*      The XSDate where the result of the operation is to be placed.
	* @param first
	*      The XSDayTimeDuration being added to second.
	* @param second
	*      The XSDate being added to.
	* @return XSDate
	*      The XSDate representing the new date upon completion of the operation.
	**/
	public static XSDate add(XSDate result, XSDayTimeDuration first, XSDate second)
	{
    addDurationToDateTime( result, second, first, DATE,
      DATE, DAY_TIME_DURATION, false );
    return result;
	}

/**
 *      Adds a day-time duration to a dateTime.
 * @param result
 *      The XSDateTime where the result of the operation is to be placed.
 * @param first
 *      The XSDayTimeDuration being added to second.
 * @param second
 *      The XSDateTime being added to.
 * @return XSDateTime
 *      The XSDateTime representing the new time upon completion of the operation.
 **/
	public static XSDateTime add(XSDateTime result, XSDayTimeDuration first, XSDateTime second)
	{
    addDurationToDateTime( result, second, first, DATE_TIME,
      DATE_TIME, DAY_TIME_DURATION, false );
    return result;
	}

/**
 *      Function which performs an add operation with respect to two XSDayTimeDurations.
 * @param XSDayTimeDuration result
 *      The XSDayTimeDuration where the result of the operation is to be placed.
 * @param XSDayTimeDuration first
 *      The XSDayTimeDuration representing the first operand.
 * @param XSDayTimeDuration second
 *      The XSDayTimeDuration representing the second operand.
 * @return XSDayTimeDuration
 *      The XSDayTimeDuration representing the sum.
 **/
	public static XSDayTimeDuration add(XSDayTimeDuration result, XSDayTimeDuration first, XSDayTimeDuration second)
	{
    addDayTimeDurations( result, first, second, false );
    return result;
	}

/**
 *      Adds a day-time duration to a time.
 * @param result
 *      The XSTime where the result of the operation is to be placed.
 * @param first
 *      The XSTime being added to.
 * @param second
 *      The XSDayTimeDuration being added to first.
 * @return XSTime
 *      The XSTime representing the new time upon completion of the operation.
 **/
	public static XSTime add(XSTime result, XSTime first, XSDayTimeDuration second)
	{
    addDurationToDateTime( result, first, second, TIME, TIME,
      DAY_TIME_DURATION, false );
    return result;
	}

/**
 *      Adds a day-time duration to a dateTime.
 * @param result
 *      The XSDateTime where the result of the operation is to be placed.
 * @param first
 *      The XSDateTime being added to.
 * @param second
 *      The XSDayTimeDuration being added to first.
 * @return XSDateTime
 *      The XSDateTime representing the new time upon completion of the operation.
 **/
	public static XSDateTime add(XSDateTime result, XSDateTime first, XSDayTimeDuration second)
	{
    addDurationToDateTime( result, first, second, DATE_TIME,
      DATE_TIME, DAY_TIME_DURATION, false );
    return result;
	}

/**
 *      Adds a year-month duration to a dateTime.
 * @param result
 *      The XSDateTime where the result of the operation is to be placed.
 * @param first
 *      The XSDateTime being added to.
 * @param second
 *      The XSYearMonthDuration being added to first.
 * @return XSDateTime
 *      The XSDateTime representing the new time upon completion of the operation.
 **/
	public static XSDateTime add(XSDateTime result, XSDateTime first, XSYearMonthDuration second)
	{
    addDurationToDateTime( result, first, second, DATE_TIME,
      DATE_TIME, YEAR_MONTH_DURATION, false );
    return result;
	}

/**
 * 			 Subtracts a year-month duration from a date.
 * @param result
 *			The XSDate where the result of the operation is to be placed.
 * @param first
 *			The XSDate being subtracted from.
 * @param second
 *			The XSYearMonthDuration being subtracted from first.
 * @return XSDate
 *			The XSDate representing the new date upon completion of the operation.
 **/
	public static XSDate subtract(XSDate result, XSDate first, XSYearMonthDuration second)
	{
    addDurationToDateTime( result, first, second, DATE,
      DATE, YEAR_MONTH_DURATION, true );
    return result;
	}

/**
 * 			 Subtracts a day-time duration from a date.
 * @param result
 *			The XSDate where the result of the operation is to be placed.
 * @param first
 *			The XSDate from which the duration is being subtracted.
 * @param second
 *			The XSDayTimeDuration being subtracted from first.
 * @return XSDate
 *			The XSDate representing the new date upon completion of the operation.
 **/
	public static XSDate subtract(XSDate result, XSDate first, XSDayTimeDuration second)
	{
    addDurationToDateTime( result, first, second, DATE,
      DATE, DAY_TIME_DURATION , true  );
    return result;
	}

 /**
	*      Function which returns the year-month duration between two dates.
	* @param result
	*      The XSYearMonthDuration result.
	* @param first
	*      The XSDate from which to subtract.
	* @param second
	*      The XSDate being subtracted.
	* @return XSYearMonthDuration
	*      The XSYearMonthDuration representing the difference between the two dates.
	**/
	public static XSYearMonthDuration subtract( XSYearMonthDuration result,
    XSDate first, XSDate second )
	{
    subtractDates( result, first, second, YEAR_MONTH_DURATION );
    return result;
	}

 /**
	* Function which returns the day-time duration between two dates.
	* @param result
	*      The XSDayTimeDuration result.
	* @param first
	*      The XSDate from which to subtract.
	* @param second
	*      The XSDate being subtracted.
	* @return XSDayTimeDuration
	*      The XSDayTimeDuration representing the difference between the two dates.
	**/
	public static XSDayTimeDuration subtract( XSDayTimeDuration result,
    XSDate first, XSDate second )
	{
    subtractDates( result, first, second, DAY_TIME_DURATION );
    return result;
	}

/**
 * 			 Subtracts a year-month duration from a dateTime.
 * @param result
 *			The XSDateTime where the result of the operation is to be placed.
 * @param first
 *			The XSDateTime being subtracted from.
 * @param second
 *			The XSYearMonthDuration being subtracted from first.
 * @return XSDateTime
 *			The XSDateTime representing the new time upon completion of the operation.
 **/
	public static XSDateTime subtract(XSDateTime result, XSDateTime first, XSYearMonthDuration second)
	{
    addDurationToDateTime( result, first, second, DATE_TIME,
      DATE_TIME, YEAR_MONTH_DURATION, true );
    return result;
	}

 /**
	*      Function which returns the year-month duration between two time stamps.
	* @param result
	*      The XSYearMonthDuration result.
	* @param first
	*      The XSDateTime from which to subtract.
	* @param second
	*      The XSDateTime being subtracted.
	* @return XSYearMonthDuration
	*      The XSYearMonthDuration representing the difference between the two time stamps.
	**/
	public static XSYearMonthDuration subtract( XSYearMonthDuration result,
    XSDateTime first, XSDateTime second )
	{
    subtractDateTimes( result, first, second, YEAR_MONTH_DURATION );
    return result;
	}

/**
 * 			 Subtracts a day-time duration from a time.
 * @param result
 *			The XSTime where the result of the operation is to be placed.
 * @param first
 *			The XSTime being subtracted from.
 * @param second
 *			The XSDayTimeDuration being subtracted from first.
 * @return XSTime
 *			The XSTime representing the new time upon completion of the operation.
 **/
	public static XSTime subtract(XSTime result, XSTime first, XSDayTimeDuration second)
	{
    addDurationToDateTime( result, first, second, TIME,
      TIME, DAY_TIME_DURATION, true );
    return result;
	}

 /**
	*      Function which returns the day-time duration between two times.
	* @param result
	*      The XSDayTimeDuration result.
	* @param first
	*      The XSTime from which to subtract.
	* @param second
	*      The XSTime being subtracted.
	* @return XSDayTimeDuration
	*      The XSDayTimeDuration representing the difference between the two times.
	**/
	public static XSDayTimeDuration subtract( XSDayTimeDuration result,
    XSTime first, XSTime second )
	{
    subtractTimes( result, first, second );
    return result;
	}

/**
 * 			 Subtracts a day-time duration from a dateTime.
 * @param result
 *			The XSDateTime where the result of the operation is to be placed.
 * @param first
 *			The XSDateTime being subtracted from.
 * @param second
 *			The XSDayTimeDuration being subtracted from first.
 * @return XSDateTime
 *			The XSDateTime representing the new time upon completion of the operation.
 **/
	public static XSDateTime subtract(XSDateTime result, XSDateTime first, XSDayTimeDuration second)
	{
    addDurationToDateTime( result, first, second, DATE_TIME,
      DATE_TIME, DAY_TIME_DURATION, true );
    return result;
	}

 /**
	*      Function which returns the day-time duration between two time stamps.
	* @param result
	*      The XSDayTimeDuration result.
	* @param first
	*      The XSDateTime from which to subtract.
	* @param second
	*      The XSDateTime being subtracted.
	* @return XSDayTimeDuration
	*      The XSDayTimeDuration representing the difference between the two time stamps.
	**/
	public static XSDayTimeDuration subtract( XSDayTimeDuration result,
    XSDateTime first, XSDateTime second )
	{
    subtractDateTimes( result, first, second, DAY_TIME_DURATION );
    return result;
	}

/**
 * 			 Function which performs a subtract operation with respect to two year-month durations.
 * @param XSYearMonthDuration result
 *			The XSYearMonthDuration where the result of the operation is to be placed.
 * @param XSYearMonthDuration first
 *			The XSYearMonthDuration representing the first operand.
 * @param XSYearMonthDuration second
 *			The XSYearMonthDuration representing the second operand.
 * @return XSYearMonthDuration
 *			The XSYearMonthDuration representing the difference.
 **/
	public static XSYearMonthDuration subtract( XSYearMonthDuration result, XSYearMonthDuration first, XSYearMonthDuration second )
	{
		addYearMonthDurations(result,first,second,true);
		return result;
	}

/**
 * 			 Function which performs a subtract operation with respect to two day-time durations.
 * @param XSDayTimeDuration result
 *			The XSDayTimeDuration where the result of the operation is to be placed.
 * @param XSDayTimeDuration first
 *			The XSDayTimeDuration representing the first operand.
 * @param XSDayTimeDuration second
 *			The XSDayTimeDuration representing the second operand.
 * @return XSDayTimeDuration
 *			The XSDayTimeDuration representing the difference.
 **/
	public static XSDayTimeDuration subtract( XSDayTimeDuration result, XSDayTimeDuration first, XSDayTimeDuration second )
	{
		addDayTimeDurations(result,first,second,true);
		return result;
	}


	/**
	 * Multiplication by a decimal; the scale argument of 0 is not used when isDivision is false.
	 */
	public static XSYearMonthDuration multiply(XSYearMonthDuration result, XSYearMonthDuration first, XSDecimal second)
		throws TLException
	{
		multiplyYearMonthDurationByDecimal(result,first,second,false,0);
		return result;
	}

	public static XSYearMonthDuration multiply(XSYearMonthDuration result, XSYearMonthDuration first, XSDouble second)
		throws TLException
	{
		multiplyYearMonthDurationByDouble(result,first,second,false);
		return result;
	}

	public static XSDayTimeDuration multiply(XSDayTimeDuration result, XSDayTimeDuration first, XSDecimal second)
		throws TLException
	{
		multiplyDayTimeDurationByDecimal(result,first,second,false,0);
		return result;
	}

	public static XSDayTimeDuration multiply(XSDayTimeDuration result, XSDayTimeDuration first, XSDouble second)
		throws TLException
	{
		multiplyDayTimeDurationByDouble(result,first,second,false);
		return result;
	}

	/**
	 * Division by a decimal. The scale sets how many fraction digits the quotient keeps,
	 * truncated, before it is split into fields.
	 */
	public static XSYearMonthDuration divide(XSYearMonthDuration result, XSYearMonthDuration first, XSDecimal second, int scale)
		throws TLException
	{
		multiplyYearMonthDurationByDecimal(result,first,second,true,scale);
		return result;
	}

	public static XSYearMonthDuration divide(XSYearMonthDuration result, XSYearMonthDuration first, XSDouble second)
		throws TLException
	{
		multiplyYearMonthDurationByDouble(result,first,second,true);
		return result;
	}

	public static XSDayTimeDuration divide(XSDayTimeDuration result, XSDayTimeDuration first, XSDecimal second, int scale)
		throws TLException
	{
		multiplyDayTimeDurationByDecimal(result,first,second,true,scale);
		return result;
	}

	public static XSDayTimeDuration divide(XSDayTimeDuration result, XSDayTimeDuration first, XSDouble second)
		throws TLException
	{
		multiplyDayTimeDurationByDouble(result,first,second,true);
		return result;
	}

	public static XSDecimal divide(XSDecimal result, XSDayTimeDuration first, XSDayTimeDuration second, int scale)
		throws TLException
	{
		divideDayTimeDurationByDayTimeDuration(result,first,second,scale);
		return result;
	}

	public static XSDecimal divide(XSDecimal result, XSYearMonthDuration first, XSYearMonthDuration second, int scale)
		throws TLException
	{
		divideYearMonthDurationByYearMonthDuration(result,first,second,scale);
		return result;
	}

	/**
	 * Treats a duration as zero when none of its characters from index 1 onward is a digit 1-9.
	 * Letters, '0', '.' and '-' are ignored, so "PT0S" and "-P0D" both count as zero. The scan
	 * covers the whole backing array from index 1, not an offset and length.
	 */
	public static boolean durationIsZero(TypedValue v)
	{
		char[] charArray = v.getArray();

		for ( int i = 1; i < charArray.length; i++ )
			if ( charArray[i] <= '9' && charArray[i] > '0' )
				return false;

		return true;
	}

 /**
	*      Adjusts a dateTime to a specified time zone.
	* @param result
	*      The XSDateTime where the result is placed.
	* @param dateTime
	*      The XSDateTime being operated upon.
	* @param dayTime
	*      The time zone, given as a day-time duration.
	* @return XSDateTime
	*      The adjusted dateTime.
	**/
	public static XSDateTime adjustDateTimeToTimezone( XSDateTime result,
    XSDateTime dateTime, XSDayTimeDuration dayTime ) throws TLException
	{
    assert result != null : "Dates::adjustDateToTimezone(): result is null.";
    assert dateTime != null : "Dates::adjustDateTimeToTimezone(): dateTime is null.";
    assert dayTime != null : "Dates::adjustDateTimeToTimezone(): dayTime is null.";

    // An empty input gives an empty result. A zone that isLegalTimeZone rejects is reported as an
    // error through the context, and the result is left as it was. Only a legal zone copies the
    // input and shifts the copy, so the input itself is never adjusted.
    if ( dateTime.isEmpty() )
        result.makeEmpty();
    else
      if ( !dayTime.isLegalTimeZone() )
        BaseContext.getContext().error(
          DynamicException.invalidTimeZoneValue(dayTime.toString()) );
      else
      {
        result.duplicate( dateTime );
        result.adjustToTimezone( dayTime );
      }

    return result;
	}

 /**
	*      Adjusts a dateTime to the implicit time zone.
	* @param result
	*      The XSDateTime where the result is placed.
	* @param dateTime
	*      The XSDateTime being operated upon.
	* @return XSDateTime
	*      The adjusted dateTime.
	**/
	public static XSDateTime adjustDateTimeToTimezone( XSDateTime result,
    XSDateTime dateTime ) throws TLException
	{
    // The implicit zone used here is the fixed offset IMPLICIT_TIMEZONE, which is zero.
    return adjustDateTimeToTimezone( result, dateTime, IMPLICIT_TIMEZONE );
	}

/**
 *      Adjusts a date to a specified time zone.
 * @param result
 *      The XSDate where the result is placed.
 * @param date
 *      The XSDate being operated upon.
 * @param dayTime
 *      The time zone, given as a day-time duration.
 * @return XSDate
 *      The adjusted date.
 **/

	public static XSDate adjustDateToTimezone( XSDate result, XSDate date,
    XSDayTimeDuration dayTime ) throws TLException
	{
    assert result != null : "Dates::adjustDateToTimezone(): result is null.";
    assert date != null : "Dates::adjustDateToTimezone(): date is null.";
    assert dayTime != null : "Dates::adjustDateToTimezone(): dayTime is null.";

    // Same rules as the dateTime form: empty gives empty, an illegal zone is reported as an error,
    // and only the copy in result is adjusted.
    if ( date.isEmpty() )
      result.makeEmpty();
    else
      if ( !dayTime.isLegalTimeZone() )
        BaseContext.getContext().error(
          DynamicException.invalidTimeZoneValue(dayTime.toString()) );
      else
      {
        result.duplicate( date );
        result.adjustToTimezone( dayTime );
      }

    return result;
	}

 /**
	*      Adjusts a date to the implicit time zone.
	* @param result
	*      The XSDate where the result is placed.
	* @param date
	*      The XSDate being operated upon.
	* @return XSDate
	*      The adjusted date.
	**/
	public static XSDate adjustDateToTimezone( XSDate result, XSDate date ) throws TLException
	{
		return adjustDateToTimezone( result, date, IMPLICIT_TIMEZONE );
	}

/**
 * 			 Adjusts a time to a specified time zone.
 * @param result
 *			The XSTime where the result is placed.
 * @param timeStamp
 *			The XSTime being operated upon.
 * @param dayTime
 *			The time zone, given as a day-time duration.
 * @return XSTime
 *			The adjusted time.
 **/
	public static XSTime adjustTimeToTimezone( XSTime result, XSTime timeStamp,
    XSDayTimeDuration dayTime ) throws TLException
	{
    assert result != null : "Dates::adjustDateToTimezone(): result is null.";
    assert timeStamp != null : "Dates::adjustTimeToTimezone(): date is null.";
    assert dayTime != null : "Dates::adjustTimeToTimezone(): dayTime is null.";

    // Same rules as the dateTime form, applied to a time.
    if ( timeStamp.isEmpty() )
      result.makeEmpty();
    else
      if ( !dayTime.isLegalTimeZone() )
        BaseContext.getContext().error(
          DynamicException.invalidTimeZoneValue(dayTime.toString()) );
      else
      {
        result.duplicate( timeStamp );
        result.adjustToTimezone( dayTime );
      }

    return result;
	}

/**
 *      Adjusts a time to the implicit time zone.
 * @param result
 *      The XSTime where the result is placed.
 * @param time
 *      The XSTime being operated upon.
 * @return XSTime
 *      The adjusted time.
 **/
	public static XSTime adjustTimeToTimezone( XSTime result, XSTime time ) throws TLException
	{
    return adjustTimeToTimezone( result, time, IMPLICIT_TIMEZONE );
  }

	/**
	 * Total months as a decimal, negated for a negative duration. For example, P1Y2M gives
	 * 12 + 2 = 14 and -P1Y2M gives -14.
	 */
	private static BigDecimal getTotalMonths(XSYearMonthDuration duration)
	{
		final BigDecimal months = duration.getYearsDecimal().multiply(_12_).add(duration.getMonthsDecimal());
		return duration.isNegative() ? months.negate() : months;
	}

	/**
	 * Multiplies or divides a day-time duration by a decimal. Multiplication first tries long
	 * arithmetic and keeps it only if the product passes the magnitude check. Otherwise, and
	 * always for division, the work is done on exact total seconds. The sign of the result is the
	 * XOR of the operands' signs, and empty input gives an empty result.
	 */
	private static void multiplyDayTimeDurationByDecimal(XSDayTimeDuration result, XSDayTimeDuration first,
		XSDecimal second, boolean isDivision, int scale) throws TLException
	{
		assert result != null;
		assert first != null;
		assert second != null;

		if ( first.isEmpty() || second.isEmpty() )
		{
			result.makeEmpty();
			return;
		}

		if ( !isDivision )
		{
			try
			{
				final long tS = first.getTotalSeconds();
				final long d = second.getLongValue();
				long ans = tS * d;
				if ( ans < 0 )
					ans = -ans;
				// The long product is used only when its absolute value compares with the operands
				// as a product that did not wrap would. Any product that fails the check is
				// recomputed in BigDecimal below.
				if ( second.getDecimal().compareTo(java.math.BigDecimal.valueOf(d)) == 0 && (tS < 0 ^ d < 0 ? (ans <= tS && ans <= d) : (ans >= tS && ans >= d)) )
				{
					// The long path writes the time as whole seconds broken into days, hours,
					// minutes and seconds. For example, ans = 93784 gives 1 day, 2 h, 3 min and 4
					// s, written as P1DT2H3M4S.
					final int ms = 0;
					final int sec = (int) (ans % 60L);
					final int min = (int) ((ans / 60L) % 60L);
					final int hrs = (int) ((ans / 60L / 60L) % 24L);
					final long day = ans / 60L / 60L / 24L;

					result.attach(
						makeDayTimeDuration(day, hrs, min, sec, ms, first.isNegative() ^ second.isNegative()));
					return;
				}
			}
			catch (OverflowException o)
			{
				// continue
			}
		}

		// Division by zero is rejected before any BigDecimal division. This also covers zero
		// written with a fraction, as far as isZero reports it.
		if ( isDivision && second.isZero() )
			throw DynamicException.divisionByZero(
				first.toString(),
				second.toString());

		final java.math.BigDecimal bTS = first.getTotalSecondsDecimal();
		final java.math.BigDecimal bD = new java.math.BigDecimal(second.toString());
		java.math.BigDecimal op = null;

		// Division truncates toward zero at the scale the caller supplies; multiplication is
		// exact. The sign is removed here and added back through the XOR when the result is
		// written.
		if ( isDivision )
			op = bTS.divide(bD, scale, java.math.BigDecimal.ROUND_DOWN);
		else
			op = bTS.multiply(bD);

		op = op.abs();

		// The exact seconds are split into days, hours, minutes and decimal seconds, each quotient
		// truncated. For example, 3661.5 s gives 61 min with 1.5 s left, then 1 h 1 min, so the
		// result is PT1H1M1.5S.
		java.math.BigDecimal total =
			op.divide(_60_, 0, java.math.BigDecimal.ROUND_DOWN);
		java.math.BigDecimal sec = Arithmetic.modulo(op, _60_, total);
		op = total;
		total = op.divide(_60_, 0, java.math.BigDecimal.ROUND_DOWN);
		int min = Arithmetic.moduloInt(op, _60_, total);
		op = total;
		total = op.divide(_24_, 0, java.math.BigDecimal.ROUND_DOWN);
		int hrs = Arithmetic.moduloInt(op, _24_, total);
		java.math.BigDecimal day = total;

		result.attach(makeDayTimeDuration(day, hrs, min, sec, first.isNegative() ^ second.isNegative()));
		result.markAsCanonical();
	}

	/**
	 * Divides a day-time duration by an int. The asserts state the preconditions of a non-empty
	 * duration, a non-zero divisor and a scale of at least 0, and the empty check still guards
	 * when assertions are off. The long path takes only a quotient in whole seconds; any other
	 * is divided exactly at the scale: PT1M divided by 7 gives 60 / 7 = 8.571... s.
	 */
	public static XSDayTimeDuration divide( XSDayTimeDuration result, XSDayTimeDuration dayTime, int value, int scale )
	{
		assert result != null;
		assert dayTime != null && !dayTime.isEmpty();
		assert value != 0;
		assert scale >= 0;

		if ( dayTime.isEmpty() )
			result.makeEmpty();
		else
		{
			try
			{
				long total = dayTime.getTotalSeconds() / value;
				if ( dayTime.getTotalSeconds() % value != 0 )
					throw new OverflowException( dayTime.toString() );
				if ( total < 0 )
					total = -total;
				int sec = (int) (total % 60L);
				int min = (int) ((total / 60L) % 60L);
				int hrs = (int) ((total / 60L / 60L) % 24L);
				long day = total / 60L / 60L / 24L;

				result.attach( makeDayTimeDuration( day, hrs, min, sec, 0, dayTime.isNegative() ) );

			}
			catch ( OverflowException o )
			{
				// If the total seconds do not fit in a long or the quotient has a fraction, the
				// division is redone exactly at the given scale, truncated, and split as in the
				// decimal multiply.
				java.math.BigDecimal op = dayTime.getTotalSecondsDecimal().divide( new java.math.BigDecimal( String.valueOf( value ) ), scale, java.math.BigDecimal.ROUND_DOWN ).abs();
				java.math.BigDecimal total = op.divide( _60_, 0, java.math.BigDecimal.ROUND_DOWN );
				java.math.BigDecimal sec = Arithmetic.modulo( op, _60_, total );
				op = total;
				total = op.divide( _60_, 0, java.math.BigDecimal.ROUND_DOWN );
				int min = Arithmetic.moduloInt( op, _60_, total );
				op = total;
				total = op.divide( _24_, 0, java.math.BigDecimal.ROUND_DOWN );
				int hrs = Arithmetic.moduloInt( op, _24_, total );
				java.math.BigDecimal day = total;

				result.attach( makeDayTimeDuration( day, hrs, min, sec, dayTime.isNegative() ) );
			}

			result.markAsCanonical();
		}

		return result;
	}

	/**
	 * Divides a year-month duration by an int, working in whole months. For example, P1Y6M divided
	 * by 4 gives 18 / 4 = 4.5 months, rounded to the nearest month (a half away from zero), so P5M.
	 * The sign follows the duration only, as the divisor's sign is not applied.
	 */
	public static XSYearMonthDuration divide( XSYearMonthDuration result,
		XSYearMonthDuration yearMonth, int value, int scale )
	{
		assert result != null;
		assert yearMonth != null && !yearMonth.isEmpty();
		assert value != 0;
		assert scale >= 0;

		if ( yearMonth.isEmpty() )
			result.makeEmpty();
		else
		{
			try
			{
				long month = ( yearMonth.getYears() * 12L + yearMonth.getMonths() ) / value;
				if ( ( yearMonth.getYears() * 12L + yearMonth.getMonths() ) % value != 0 )
					throw new OverflowException( yearMonth.toString() );
				if ( month < 0 )
					month = -month;
				int months = (int) (month % 12);
				long year = month / 12;

				result.attach( makeYearMonthDuration( year, months, yearMonth.isNegative() ) );

			}
			catch ( OverflowException o )
			{
				java.math.BigDecimal op = yearMonth.getYearsDecimal().multiply( _12_ ).add( yearMonth.getMonthsDecimal() );
				java.math.BigDecimal months = op.divide( new java.math.BigDecimal( String.valueOf( value ) ), scale, java.math.BigDecimal.ROUND_DOWN ).abs().setScale( 0, java.math.BigDecimal.ROUND_HALF_UP );

				// op is non-negative after abs(), so a FLOOR division by 12 truncates to whole
				// years. The remainder, in 0..11, becomes the month.
				java.math.BigDecimal total = months.divide( _12_, 0, java.math.BigDecimal.ROUND_FLOOR );

				result.attach( makeYearMonthDuration( total, Arithmetic.moduloInt( months, _12_, total ), yearMonth.isNegative() ) );
			}

			result.markAsCanonical();
		}

		return result;
	}

	/**
	 * Multiplies or divides a day-time duration by a double. NaN is rejected. Dividing by plus or
	 * minus infinity gives zero, multiplying by zero gives zero, multiplying by an infinity is a
	 * duration overflow, and dividing by zero is an error. Finite values otherwise go through the
	 * double fast path or exact BigDecimal arithmetic on the double's string form.
	 */
	private static void multiplyDayTimeDurationByDouble(XSDayTimeDuration result, XSDayTimeDuration first,
		XSDouble second, boolean isDivision)
		throws TLException
	{
		assert result != null;
		assert first != null;
		assert second != null;

		if ( first.isEmpty() || second.isEmpty() )
		{
			result.makeEmpty();
			return;
		}

		if ( second.isNaN() )
			throw DynamicException.dateArithmeticNaN();

		if ( !isDivision )
		{
			try
			{
				final double tS = first.getTotalSeconds();
				final double d = second.getDoubleValue();
				double ans = tS * d;
				if ( ans < 0 )
					ans = -ans;
				// A negated comparison in both branches, so a NaN product fails the check and is
				// recomputed in decimal. The result is split with double modulo; only a whole
				// factor takes this path, so the product has no fraction of a second.
				if ( d == (long) d && (tS < 0 ^ d < 0 ? !(ans > tS || ans > d) :  !(ans < tS  || ans < d)) )
				{
					final int sec = (int) (ans % 60.0);
					final double mins = ans / 60.0;
					final int min = (int) (mins % 60.0);
					final double hours = mins / 60.0;

					result.attach(
						makeDayTimeDuration((int) (hours / 24.0), (int) (hours % 24.0), min, sec, 0,
							first.isNegative() ^ second.isNegative()));
					return;
				}
			}
			catch (OverflowException o)
			{
				// continue
			}
		}

		if ( isDivision )
		{
			// These special cases must run before the BigDecimal step below, because new
			// BigDecimal cannot parse the string form of an infinity.
			if ( second.isZero() )
				throw DynamicException.divisionByZero(first.toString(), second.toString());
			else if ( second.isPositiveInfinity() || second.isNegativeInfinity() )
			{
				result.makeZero();
				return;
			}
		}
		else
		{
			if ( second.isZero() )
			{
				result.makeZero();
				return;
			}
			else if ( second.isPositiveInfinity() || second.isNegativeInfinity() )
				throw DynamicException.durationOverflow(first + " * " + second.toString());
		}

		final java.math.BigDecimal bTS = first.getTotalSecondsDecimal();
		final java.math.BigDecimal bD = new java.math.BigDecimal(second.toString());
		java.math.BigDecimal op = null;

		// The quotient keeps a double's precision (16 digits), not the dividend's scale: PT10S
		// divided by 4e0 is PT2.5S.
		if ( isDivision )
			op = bTS.divide(bD, java.math.MathContext.DECIMAL64);
		else
			op = bTS.multiply(bD);

		op = op.abs();

		java.math.BigDecimal total =
			op.divide(_60_, 0, java.math.BigDecimal.ROUND_DOWN);
		java.math.BigDecimal sec = Arithmetic.modulo(op, _60_, total);
		op = total;
		total = op.divide(_60_, 0, java.math.BigDecimal.ROUND_DOWN);
		int min = Arithmetic.moduloInt(op, _60_, total);
		op = total;
		total = op.divide(_24_, 0, java.math.BigDecimal.ROUND_DOWN);
		int hrs = Arithmetic.moduloInt(op, _24_, total);
		java.math.BigDecimal day = total;

		result.attach(makeDayTimeDuration(day, hrs, min, sec,
			first.isNegative() ^ second.isNegative()));

		result.markAsCanonical();
	}

	/**
	 * Divides one day-time duration by another, giving a decimal ratio of their total seconds
	 * truncated to scale. For example, PT1H divided by PT40M gives 3600 / 2400 = 1.5. The sign
	 * comes from the signed totals themselves.
	 */
	private static void divideDayTimeDurationByDayTimeDuration(XSDecimal result,
		XSDayTimeDuration dividend, XSDayTimeDuration divisor, int scale)
		throws TLException
	{
		assert result != null;
		assert dividend != null;
		assert divisor != null;

		if ( dividend.isEmpty() || divisor.isEmpty() )
		{
			result.makeEmpty();
			return;
		}

		final java.math.BigDecimal dividendDecimal =
			dividend.getTotalSecondsDecimal();
		final java.math.BigDecimal divisorDecimal =
			divisor.getTotalSecondsDecimal();

		// signum treats 0 and 0.000 alike, so a zero divisor at any scale is rejected.
		if (divisorDecimal.signum() == 0)
			throw DynamicException.divisionByZero(
				dividend.toString(),
				divisor.toString());

			final java.math.BigDecimal answer =
				dividendDecimal.divide(divisorDecimal, scale,
					java.math.BigDecimal.ROUND_DOWN);

		result.attach(answer);
	}

	/**
	 * Multiplies or divides a year-month duration by a decimal in whole months. For example, P1Y
	 * times 1.5 is 12 × 1.5 = 18 months, which is P1Y6M. The month total is rounded to the nearest
	 * month, a half away from zero (P3M times 0.5 is P2M). The sign is the XOR of the two operands' signs.
	 */
	private static void multiplyYearMonthDurationByDecimal(XSYearMonthDuration result,
		XSYearMonthDuration yearMonth, XSDecimal second, boolean isDivision, int scale)
		throws TLException
	{
		assert result != null;
		assert yearMonth != null;
		assert second != null;

		if ( yearMonth.isEmpty() || second.isEmpty() )
		{
			result.makeEmpty();
			return;
		}

		if ( !isDivision )
		{
			try
			{
				// The long path uses second.getLongValue(), so this branch covers integral
				// factors. A factor with a fraction is expected to fail the check or throw and
				// then take the decimal path.
				final long tM = yearMonth.getYears() * 12L + yearMonth.getMonths();
				final long d = second.getLongValue();
				long ans = tM * d;
				if ( ans < 0 )
					ans = -ans;
				if ( d == second.doubleValue() && (tM < 0 ^ d < 0 ? (ans <= tM && ans <= d) : (ans >= tM && ans >= d)) )
				{
					final int months = (int) (ans % 12);
					final long years = ans / 12;

					result.attach(makeYearMonthDuration(years, months, yearMonth.isNegative() ^ second.isNegative()));
					result.markAsCanonical();
					return;
				}
			}
			catch (OverflowException o)
			{
				// do nothing
			}
		}

		if ( isDivision )
		{
			if ( second.isZero() )
				throw DynamicException.divisionByZero(yearMonth.toString(), second.toString());
		}

		final java.math.BigDecimal bM =
			yearMonth.getYearsDecimal().multiply(_12_).add(yearMonth.getMonthsDecimal());
		final java.math.BigDecimal bD = new java.math.BigDecimal(second.toString());

		java.math.BigDecimal op = null;
		if ( isDivision )
			op = bM.divide(bD, scale, java.math.BigDecimal.ROUND_DOWN);
		else
			op = bM.multiply(bD);

		op = op.abs().setScale(0, java.math.BigDecimal.ROUND_HALF_UP);

		java.math.BigDecimal total = op.divide(_12_, 0, java.math.BigDecimal.ROUND_FLOOR);
		java.math.BigDecimal months = total;
		int month = Arithmetic.moduloInt(op, _12_, total);

		result.attach(makeYearMonthDuration(months, month, yearMonth.isNegative() ^ second.isNegative()));
		result.markAsCanonical();
	}

	private static void multiplyYearMonthDurationByDouble(XSYearMonthDuration result,
		XSYearMonthDuration yearMonth, XSDouble second, boolean isDivision)
		throws TLException
	{
		assert result != null: "Dates::multiplyYearMonthDurationByDecimal(): result is null.";
		assert yearMonth != null: "Dates::multiplyYearMonthDurationByDecimal(): left is null.";
		assert second != null: "Dates::multiplyYearMonthDurationByDecimal(): right is null.";

		if ( yearMonth.isEmpty() || second.isEmpty() )
		{
			result.makeEmpty();
			return;
		}

		if ( second.isNaN() )
			throw DynamicException.dateArithmeticNaN();

		if ( !isDivision )
		{
			try
			{
				final long tM = yearMonth.getYears() * 12L + yearMonth.getMonths();
				final double d = second.getDoubleValue();
				// The double is truncated to a long before multiplying. The check compares the
				// product against the untruncated double, so a factor with a fraction such as 1.5
				// is expected to fail it and fall through to exact decimal arithmetic.
				long ans = tM * (long) d;
				if ( ans < 0 )
					ans = -ans;
				if ( d == (long) d && (tM < 0 ^ d < 0 ? (ans <= tM && !(ans > d)) : (ans >= tM && !(ans < d))) )
				{
					final int months = (int) (ans % 12);
					final long years = ans / 12;

					result.attach(makeYearMonthDuration(years, months,
							yearMonth.isNegative() ^ second.isNegative()));
					result.markAsCanonical();
					return;
				}
			}
			catch (OverflowException o)
			{
				// do nothing
			}
		}

		// Same special cases as the day-time double form: dividing by an infinity gives zero,
		// multiplying by an infinity overflows, and dividing by zero is an error. A multiplier of
		// zero needs no special case here, because the fast path already gives P0Y.
		if ( isDivision )
		{
			if ( second.isZero() )
				throw DynamicException.divisionByZero(yearMonth.toString(), second.toString());
			else if ( second.isPositiveInfinity() || second.isNegativeInfinity() )
			{
				result.makeZero();
				return;
			}
		}
		else if ( second.isPositiveInfinity() || second.isNegativeInfinity() )
			throw DynamicException.durationOverflow(yearMonth + " * " + second);

		final java.math.BigDecimal bMD =
			yearMonth.getYearsDecimal().multiply(_12_).add(yearMonth.getMonthsDecimal());
		final java.math.BigDecimal bD = new java.math.BigDecimal(second.toString());

		java.math.BigDecimal op = null;
		if ( isDivision )
			op = bMD.divide(bD, java.math.MathContext.DECIMAL64);
		else
			op = bMD.multiply(bD);

		op = op.abs().setScale(0, java.math.BigDecimal.ROUND_HALF_UP);

		final java.math.BigDecimal total = op.divide(_12_, 0, java.math.BigDecimal.ROUND_FLOOR);
		final java.math.BigDecimal months = total;
		final int month = Arithmetic.moduloInt(op, _12_, total);

		result.attach(makeYearMonthDuration(months, month, yearMonth.isNegative() ^ second.isNegative()));
		result.markAsCanonical();
	}

	/**
	 * Ratio of two year-month durations in months, truncated to scale. For example, P1Y6M divided
	 * by P1Y is 18 / 12 = 1.5. The months are summed without sign, and the sign is applied at the
	 * end from the two isNegative flags.
	 */
	private static void divideYearMonthDurationByYearMonthDuration(XSDecimal result,
		XSYearMonthDuration dividend, XSYearMonthDuration divisor, int scale)
		throws TLException
	{
		assert result != null;
		assert dividend != null;
		assert divisor != null;

		if ( dividend.isEmpty() || divisor.isEmpty() )
		{
			result.makeEmpty();
			return;
		}

		final java.math.BigDecimal dividendDecimal =
			dividend.getYearsDecimal().multiply(_12_).add(dividend.getMonthsDecimal());
		final java.math.BigDecimal divisorDecimal =
			divisor.getYearsDecimal().multiply(_12_).add(divisor.getMonthsDecimal());

		// The zero test uses the long value of the month total; totals come from whole years and
		// months, so this matches an exact zero.
		if (divisorDecimal.longValue() == 0)
			throw DynamicException.divisionByZero(
				dividend.toString(),
				divisor.toString());

		java.math.BigDecimal answer =
			dividendDecimal.divide(divisorDecimal, scale,
				java.math.BigDecimal.ROUND_DOWN);

		if ( dividend.isNegative() ^ divisor.isNegative() )
			answer = answer.negate();

		result.attach(answer);
	}


	/**
	 * Adds or subtracts year-month durations as signed month totals, falling back to BigDecimal
	 * when the long sum cannot be confirmed. For example, P1Y minus P1Y2M is 12 - 14 = -2, which
	 * gives -P2M.
	 */
	private static void addYearMonthDurations(XSYearMonthDuration result,
		XSYearMonthDuration first, XSYearMonthDuration second, boolean isSubtract)
	{
		if ( first.isEmpty() || second.isEmpty() )
		{
			result.makeEmpty();
			return;
		}
		// long arithmetic first; on overflow fall back to BigDecimal
		try
		{
			long fM = first.getYears()*12L + first.getMonths();
			long sM = second.getYears()*12L + second.getMonths();

			if ( first.isNegative() )
				fM = -fM;
			if ( second.isNegative() )
				sM = -sM;

			final long m = fM + (isSubtract ? -sM : sM);
			// The long sum is kept only when it lies on the side of the operand that a sum without
			// wrapping would reach. Any other result is redone with decimals.
			if ( isSubtract ^ sM < 0 ? m < fM : m > sM )
			{
				final boolean neg = m < 0;
				final long months = neg ? -m : m;
				int month = (int) (months % 12);
				long year = months / 12;

				result.attach(makeYearMonthDuration(year, month, neg));
				result.markAsCanonical();
				return;
			}
		}
		catch (OverflowException o)
		{
			// continue
		}

		final java.math.BigDecimal fMD = getTotalMonths(first);
		final java.math.BigDecimal sMD = getTotalMonths(second);
		java.math.BigDecimal bMD;
		if ( isSubtract )
			bMD = fMD.subtract(sMD);
		else
			bMD = fMD.add(sMD);

		boolean neg = false;
		if ( bMD.compareTo(_0_) < 0 )
		{
			neg = true;
			bMD = bMD.negate();
		}

		// bMD is non-negative here, so ROUND_DOWN gives whole years. The remainder in months comes
		// from moduloInt.
		java.math.BigDecimal years = bMD.divide(_12_, java.math.BigDecimal.ROUND_DOWN);

		result.attach(makeYearMonthDuration(years, Arithmetic.moduloInt(bMD, _12_, years), neg));
		result.markAsCanonical();
	}

	/**
	 * Adds or subtracts day-time durations as signed total seconds, with the same
	 * long-then-BigDecimal pattern as the year-month form. For example, PT90S plus PT30S gives 120
	 * s, written PT2M.
	 */
	private static void addDayTimeDurations(XSDayTimeDuration result, XSDayTimeDuration first,
		XSDayTimeDuration second, boolean isSubtract)
	{
		if ( first.isEmpty() || second.isEmpty() )
		{
			result.makeEmpty();
			return;
		}

		try
		{
			long fTS = first.getTotalSeconds();
			final long sTS = second.getTotalSeconds();
			long time;

			time = fTS + (isSubtract ? -sTS : sTS);
			if ( isSubtract ^ sTS < 0 ? time < fTS : time > sTS )
			{
				boolean neg = time < 0;
				final long resTime = neg ? -time :  time;
				final int sec = (int) (resTime % 60);
				final int min = (int) ((resTime / 60) % 60);
				final int hr = (int) (((resTime / 60) / 60) % 24);
				final long day = (resTime / 60) / 60 / 24;

				result.attach(makeDayTimeDuration( day, hr, min, sec, 0, neg  ) );
				result.markAsCanonical();
				return;
			}
		}
		catch (OverflowException o)
		{
			// continue on
		}

		java.math.BigDecimal fTS = first.getTotalSecondsDecimal();
		final java.math.BigDecimal sTS = second.getTotalSecondsDecimal();
		java.math.BigDecimal bD;

		if ( isSubtract )
			bD = fTS.subtract(sTS);
		else
			bD = fTS.add(sTS);

		boolean neg = false;

		if ( bD.compareTo(_0_) < 0 )
		{
			neg = true;
			bD = bD.negate();
		}

		// The fraction of a second is split off first, and the whole seconds are divided down by
		// 60, 60 and 24. The fraction is added back to the seconds remainder, so 3601.25 s becomes
		// PT1H1.25S.
		java.math.BigDecimal split[] = bD.divideAndRemainder(Arithmetic._1_);
		java.math.BigDecimal pSec = split[0];
		java.math.BigDecimal secs = split[1];

		split = pSec.divideAndRemainder(Arithmetic._60_);
		pSec = split[0];
		secs = split[1].add(secs);

		split = pSec.divideAndRemainder(Arithmetic._60_);
		pSec = split[0];
		final java.math.BigDecimal mins = split[1];

		split = pSec.divideAndRemainder(Arithmetic._24_);
		final java.math.BigDecimal days = split[0];
		java.math.BigDecimal hrs = split[1];

		result.attach(makeDayTimeDuration(days, hrs.intValue(), mins.intValue(), secs, neg));
		result.markAsCanonical();
	}

	/**
	 * The shared engine behind every date, time and dateTime add or subtract. The operand is split
	 * into fields, the duration's fields are added with carries from seconds up to years, the day
	 * is normalised against real month lengths, and the result is written back as the requested
	 * type. With isSubtract every duration field is negated, so subtraction is addition of the
	 * negated duration. If either input is empty, the result is empty.
	 */
	private static void addDurationToDateTime(XSAnyAtomicType result,
		XSAnyAtomicType first, XSDuration second, int resultType, int secondType,
		int secondDurType, boolean isSubtract)
	{
    // An empty operand gives an empty result. No field is read, so the casts below are only
    // reached for non-empty values.
    if ( first.isEmpty() || second.isEmpty() )
    {
      result.makeEmpty();
      return;
    }
    XSInteger integer = new XSInteger();
    XSDecimal decimal = new XSDecimal();
    int year = 0;
    int month = 0;
    int day = 0;
    int hour = 0;
    int minute = 0;
    double second1 = 0.0;
    int milli = 0;
    boolean hasTimeZone = false;
    int timeZoneOffset = 0;

    int y = 0;
    int mon = 0;
    int d = 0;
    int h = 0;
    int min = 0;
    double s = 0.0;

    // secondType selects how first is read. DATE leaves hour, minute and second at 0, and TIME
    // leaves year, month and day at 0. This is why the day clamp above still yields a usable value
    // for a time.
    switch ( secondType )
    {
    case DATE:
      ( (XSDate) first).getYear( integer );
      year = integer.getIntegerValue();
      ( (XSDate) first).getMonth( integer );
      month = integer.getIntegerValue();
      ( (XSDate) first).getDay( integer );
      day = integer.getIntegerValue();
      if ( ( (XSDate) first).hasExplicitTimeZone() )
      {
        hasTimeZone = true;
        // The zone offset is multiplied by 60000 before it is handed back to attach, so it turns
        // from minutes into milliseconds. It is carried through unchanged; the arithmetic above
        // never moves the value between zones.
        timeZoneOffset =
          ( (XSDate) first).getTimeZoneOffset() * 60000;
      }
      break;
    case TIME:
      ( (XSTime) first).getHour( integer );
      hour = integer.getIntegerValue();
      ( (XSTime) first).getMinute( integer );
      minute = integer.getIntegerValue();
      ( (XSTime) first).getSecond( decimal );
      second1 = Double.parseDouble( decimal.toString() );
      if ( ( (XSTime) first).hasExplicitTimeZone() )
      {
        hasTimeZone = true;
        timeZoneOffset =
          ( (XSTime) first).getTimeZoneOffset() * 60000;
      }
      break;
    case DATE_TIME:
      ( (XSDateTime) first).getYear( integer );
      year = integer.getIntegerValue();
      ( (XSDateTime) first).getMonth( integer );
      month = integer.getIntegerValue();
      ( (XSDateTime) first).getDay( integer );
      day = integer.getIntegerValue();
      ( (XSDateTime) first).getHour( integer );
      hour = integer.getIntegerValue();
      ( (XSDateTime) first).getMinute( integer );
      minute = integer.getIntegerValue();
      ( (XSDateTime) first).getSecond( decimal );
      second1 = Double.parseDouble( decimal.toString() );
      if ( ( (XSDateTime) first).hasExplicitTimeZone() )
      {
        hasTimeZone = true;
        timeZoneOffset =
          ( (XSDateTime) first).getTimeZoneOffset() * 60000;
      }
      break;
    }

    // Only the fields that belong to the duration kind are read. For YEAR_MONTH_DURATION the day
    // and time offsets stay 0, so adding months to a date only changes the day through the clamp.
    switch ( secondDurType )
    {
    case DURATION:
      second.getYears( integer );
      y = isSubtract ? -integer.getIntegerValue() : integer.getIntegerValue();
      second.getMonths( integer );
      mon = isSubtract ? -integer.getIntegerValue() : integer.getIntegerValue();
      second.getDays( integer );
      d = isSubtract ? -integer.getIntegerValue() : integer.getIntegerValue();
      second.getHours( integer );
      h = isSubtract ? -integer.getIntegerValue() : integer.getIntegerValue();
      second.getMinutes( integer );
      min = isSubtract ? -integer.getIntegerValue() : integer.getIntegerValue();
      second.getSeconds( decimal );
      s = Double.parseDouble( decimal.toString() );
      if ( isSubtract )
        s = -s;
      break;
    case DAY_TIME_DURATION:
      second.getDays( integer );
      d = isSubtract ? -integer.getIntegerValue() : integer.getIntegerValue();
      second.getHours( integer );
      h = isSubtract ? -integer.getIntegerValue() : integer.getIntegerValue();
      second.getMinutes( integer );
      min = isSubtract ? -integer.getIntegerValue() : integer.getIntegerValue();
      second.getSeconds( decimal );
      s = Double.parseDouble( decimal.toString() );
      if ( isSubtract )
        s = -s;
      break;
    case YEAR_MONTH_DURATION:
      second.getYears( integer );
      y = isSubtract ? -integer.getIntegerValue() : integer.getIntegerValue();
      second.getMonths( integer );
      mon = isSubtract ? -integer.getIntegerValue() : integer.getIntegerValue();
      break;
    case MONTH_DAY_DURATION:
      second.getMonths( integer );
      mon = isSubtract ? -integer.getIntegerValue() : integer.getIntegerValue();
      second.getDays( integer );
      d = isSubtract ? -integer.getIntegerValue() : integer.getIntegerValue();
      break;
    }

    // Months are combined with a 1-based modulo so the result stays in 1..12, and any overflow is
    // carried into the year. For example, month 11 plus P3M gives ordinal 14: modulo(14, 1, 13) =
    // 2 and quotient(14, 1, 13) = 1, so the result is February of the next year. For month 2 minus
    // P3M the ordinal is -1: modulo gives 11 and quotient gives -1.
    int ordinalNumber = month + mon;
    int resMonth = modulo( ordinalNumber, 1, 13 );
    int resYear = year + y + quotient( ordinalNumber, 1, 13 );

    double ordinalNumber2 = second1 + s;
    // Seconds wrap at 60 and the excess carries into the minutes on the next step. For example,
    // 59.5 + 1.0 = 60.5 gives resSec 0 and a carry of 1 minute. Only whole seconds survive here;
    // the fraction is taken separately as milliseconds below.
    int resSec = modulo( ordinalNumber2, 60 );

    // Milliseconds are read only when the summed seconds have a fraction. For 60.5 this gives
    // modulo(60500, 1000) = 500, and for -9.5 it gives 500 as well.
    if ( (int) ordinalNumber2 != ordinalNumber2 )
      milli = modulo( ordinalNumber2 * 1000, 1000 );

    // The minute and hour steps follow the same pattern as the seconds. The quotient of the
    // previous field is added before wrapping, so a negative duration borrows correctly; 0 minutes
    // minus 1 minute gives resMin 59 and a carry of -1.
    ordinalNumber = minute + min + quotient( ordinalNumber2, 60 );
    int resMin = modulo( ordinalNumber, 60 );

    ordinalNumber = hour + h + quotient( ordinalNumber, 60 );
    int resHr = modulo( ordinalNumber, 24 );

    // What is left after the hours is a whole-day carry. It is kept in carry because the year-zero
    // step below uses its sign.
    ordinalNumber = quotient( ordinalNumber, 24 );
    int carry = ordinalNumber;
    int maxDayInMonth = maximumDayInMonthFor( resYear, resMonth );
    // The starting day is first clamped into 1..maximum day of the resulting month, and then the
    // day offset and carry are added. So January 31 plus P1M becomes February 28, or February 29
    // in a leap year, rather than spilling into March.
    int resDay = (day <= maxDayInMonth ? day >= 1 ? day : 1 : maxDayInMonth) + d +
      carry;

    // While the day is below 1, the length of the previous month is borrowed. Each pass steps the
    // month back by one, and through the 1-based modulo it may also step the year back. The loop
    // runs until the day is positive, so a large negative day offset takes several passes.
    while ( resDay < 1 )
    {
      resDay += maximumDayInMonthFor( resYear, resMonth - 1 );
      carry = -1;
      ordinalNumber = resMonth + carry;
      resMonth = modulo( ordinalNumber, 1, 13 );
      resYear += quotient( ordinalNumber, 1, 13 );
    }
    // While the day exceeds the length of the current month, that length is subtracted and the
    // month moves forward, carrying into the year after December. Each pass re-reads the month
    // length, so February's leap-year length is taken for the year in effect at that point.
    while ( resDay > maximumDayInMonthFor( resYear, resMonth ) )
    {
      resDay -= maximumDayInMonthFor( resYear, resMonth );
      carry = 1;
      ordinalNumber = resMonth + carry;
      resMonth = modulo( ordinalNumber, 1, 13 );
      resYear += quotient( ordinalNumber, 1, 13 );
    }

    // there is no year zero: step over it when the sign of the year changes
    if ( resYear == 0 ||
      resYear > 0 ^ year > 0 )
    {
      // The direction of the step over year zero follows the sign of the year offset plus the last
      // carry. A subtraction that crosses from year 1 steps down to -1, and an addition that
      // crosses from -1 steps up to 1.
      if ( y + carry < 0 )
        --resYear;
      else
        ++resYear;
    }

    switch ( resultType )
    {
    case DATE:
      ((XSDate)result).attach(
        resYear,
        resMonth,
        resDay,
        hasTimeZone,
        timeZoneOffset );
      break;
    case TIME:
      ((XSTime)result).attach(
        resHr,
        resMin,
        resSec,
        milli,
        hasTimeZone,
        timeZoneOffset );
      break;
    case DATE_TIME:
      ((XSDateTime)result).attach(
        resYear,
        resMonth,
        resDay,
        resHr,
        resMin,
        resSec,
        milli,
        hasTimeZone,
        timeZoneOffset );
      break;
    }

    // Only a value without a time zone is marked canonical. A value that keeps its zone offset is
    // left unmarked.
    if ( !hasTimeZone )
      result.markAsCanonical();
  }

	/**
	 * Difference of two times as a day-time duration. A long value from getTime(true) is used when
	 * available, with BigDecimal from getTime() on overflow. On the long path the difference is
	 * split from milliseconds.
	 */
	private static void subtractTimes(XSDayTimeDuration result, XSTime first, XSTime second)
	{
		if ( first.isEmpty() || second.isEmpty() )
		{
			result.makeEmpty();
			return;
		}

		long fNano = 0;
		long sNano = 0;
		java.math.BigDecimal fPrecNano = null;
		java.math.BigDecimal sPrecNano = null;
		boolean precFlag = false;
		try
		{
			fNano = first.getTime(true);
			sNano = second.getTime(true);
		}
		catch ( OverflowException o )
		{
			fPrecNano = first.getTime();
			sPrecNano = second.getTime();
			precFlag = true;
		}
		int day = 0;
		boolean isNeg = false;
		long sec;
		java.math.BigDecimal secs = null;
		int hrs = 0;
		int min = 0;
		int tNano = 0;
		int ms = 0;

		// On the decimal path, the whole seconds and the fraction are split. A difference of less
		// than one second still keeps the negative sign through the fraction's sign test. The
		// whole hours are not wrapped at 24 on this path.
		if ( precFlag )
		{
			java.math.BigDecimal diff = fPrecNano.subtract(sPrecNano);
			sec = diff.longValue();
			secs = diff.subtract(new java.math.BigDecimal(sec));

			if (sec < 0 )
			{
				isNeg = true;
				sec = -sec;
			}
			else if ( sec == 0 && secs.doubleValue() < 0)
				isNeg = true;

			tNano = (int) (sec % (60));
			min = (int) ((sec / 60) % 60);
			hrs = (int) (sec / 60 / 60);

			// A zero fraction leaves secs null, so the integer-second writer is chosen. Otherwise
			// the whole seconds are folded into secs and the decimal writer is used.
			if ( secs.doubleValue() == 0.0 )
				secs = null;
			else
			{
				if ( secs.doubleValue() < 0 )
					secs = secs.negate();
				if ( tNano > 0 )
					secs = new java.math.BigDecimal(tNano).add(secs);
			}
		}
		else
		{
			long time = fNano - sNano;
			isNeg = time < 0;
			if ( isNeg )
				time = -time;

			ms = DateHelper.getMillisecond(time);
			sec = (time / 1000);
			tNano = (int) (sec % 60);
			min = (int) ((sec / 60) % 60);
			hrs = (int) ((sec / 60) / 60 % 24);
			day = (int) ((sec / 60) / 60 / 24);
		}

		if ( secs != null )
			result.attach(makeDayTimeDuration( day, hrs, min, secs, isNeg ));
		else
			result.attach(makeDayTimeDuration( day, hrs, min, tNano, ms, isNeg ));

		result.markAsCanonical();
	}

	/**
	 * Difference of two dateTimes in milliseconds. It is split into days, hours, minutes, seconds
	 * and milliseconds for a day-time result, or converted to months as whole days divided by 30
	 * for a year-month result. For example, 400 days gives 13 months, P1Y1M.
	 */
	private static void subtractDateTimes(XSAnyAtomicType result, XSDateTime first,
		XSDateTime second, int type)
	{
		if ( first.isEmpty() || second.isEmpty() )
		{
			result.makeEmpty();
			return;
		}

		final long fNano = first.getDateTime();
		final long sNano = second.getDateTime();
		boolean isNeg = false;
		long time = 0;

		// For a negative first value the difference is assembled from the negated value and then
		// negated. The sign of the result is then taken from the final
		// difference.
		if ( fNano < 0 )
		{
			time = -(-fNano + sNano);
		}
		else
			time = fNano - sNano;

		isNeg = time < 0;

		if ( isNeg )
			time = -time;

		final int tNano = DateHelper.getMillisecond(time);
		final long sec = (time / 1000);
		final int seconds = (int) (sec % 60);
		final int min = (int) ((sec / 60) % 60);
		final int hrs = (int) ((sec / 60) / 60 % 24);
		final int day = (int) ((sec / 60) / 60 / 24);

		switch ( type )
		{
		case DAY_TIME_DURATION:
			result.attach(makeDayTimeDuration(
				Math.abs(day),
				hrs, min, seconds, tNano, isNeg));

			result.markAsCanonical();
			break;
		case YEAR_MONTH_DURATION:
			final long months = quotient(day, 30);
			final int month = modulo(months, 12);
			final int year = quotient(months, 12);

			result.attach(makeYearMonthDuration(Math.abs(year), month, isNeg));
			result.markAsCanonical();
			break;
		}
	}

	/**
	 * Difference of two dates, with the same split as for dateTimes, but the values are divided by
	 * 1000 first, so the arithmetic below runs in seconds and the result has no fraction. The
	 * year-month form also counts 30 days per month.
	 */
	private static void subtractDates(XSAnyAtomicType result, XSDate first, XSDate second, int type)
	{
		if ( first.isEmpty() || second.isEmpty() )
		{
			result.makeEmpty();
			return;
		}

		final long fNano = first.getDate() / 1000;
		final long sNano = second.getDate() / 1000;
		boolean isNeg = false;
		long time = 0;

		// Both negative: the difference of their magnitudes is negated, which equals fNano -
		// sNano. The mixed-sign case is handled as for dateTimes.
		if ( fNano < 0 )
		{
			if ( sNano < 0 )
				time = -(Math.abs(fNano) - Math.abs(sNano));
			else
			{
				time = -(-fNano + sNano);
			}
		}
		else
			time = fNano - sNano;

		isNeg = false;

		if ( time < 0 )
		{
			isNeg = true;
			time = -time;
		}

		final int sec = (int) (time % 60);
		final int min = (int) ((time / 60) % 60);
		final int hrs = (int) ((time / 60) / 60 % 24);
		final int day = (int) ((time / 60) / 60 / 24);

		switch ( type )
		{
		case DAY_TIME_DURATION:
			result.attach(makeDayTimeDuration(Math.abs(day),
					hrs, min, sec, 0, isNeg));
			result.markAsCanonical();
			break;
		case YEAR_MONTH_DURATION:
			final long months = quotient(day, 30);
			final int month = modulo(months, 12);
			final int year = quotient(months, 12);

			result.attach(makeYearMonthDuration(Math.abs(year), month, isNeg));
			result.markAsCanonical();
			break;
		}
	}

	/**
	 * Writes a canonical day-time duration from whole fields and milliseconds, giving something
	 * like "-P1DT2H3M4.005S". Zero fields are omitted, and the T appears only if some time field
	 * is non-zero. A zero duration is written as PT0S.
	 */
	private static CharArrayReference makeDayTimeDuration(long day, int hrs, int min, int sec, int ms, boolean isNeg)
	{
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();

		if ( isNeg )
			buffer.append(NEGATIVE_INDICATOR);

		buffer.append(DURATION_INDICATOR);
		if ( day == 0 && hrs == 0 && min == 0 && sec == 0 && ms == 0 )
		{
			buffer.append(TIME_INDICATOR);
			buffer.append('0');
			buffer.append(SECOND_INDICATOR);
			return buffer;
		}
		if ( day != 0 )
		{
			buffer.append(day);
			buffer.append(DAY_INDICATOR);
		}
		if ( hrs != 0 || min != 0 || sec != 0 || ms != 0 )
		{
			buffer.append(TIME_INDICATOR);
			if ( hrs != 0 )
			{
				buffer.append(hrs);
				buffer.append(HOUR_INDICATOR);
			}
			if ( min != 0 )
			{
				buffer.append(min);
				buffer.append(MINUTE_INDICATOR);
			}
			if ( sec != 0 || ms != 0 )
			{
				buffer.append(sec);
				if ( ms != 0 )
				{
					buffer.append('.');
					// Milliseconds are padded on the left to three digits so the fraction keeps
					// its value, then trailing zeros are removed: ms 5 is written as ".005", ms 50
					// as ".05" and ms 500 as ".5".
					if ( ms < 100 )
					{
						buffer.append("0");
						if ( ms < 10 )
							buffer.append("0");
					}
					while ( ms % 10 == 0 )
						ms /= 10;
					buffer.append(ms);
				}
				buffer.append(SECOND_INDICATOR);
			}
		}

		return buffer;
	}

	/**
	 * The same format as the overload above, but with decimal seconds, so fractions finer than a
	 * millisecond are kept. Seconds are written with BigDecimal's own text form, without trimming.
	 */
	private static CharArrayReference makeDayTimeDuration(long day, int hrs, int min,
		java.math.BigDecimal sec, boolean isNeg)
	{
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();

		if ( isNeg )
			buffer.append(NEGATIVE_INDICATOR);

		buffer.append(DURATION_INDICATOR);
		boolean peanut = day == 0;
		if ( !peanut )
		{
			buffer.append(day);
			buffer.append(DAY_INDICATOR);
		}
		// equals on BigDecimal takes scale into account, so a zero seconds value written as 0.0 is
		// not equal to _0_. In that case the seconds are written as "0.0S".
		if ( hrs != 0 || min != 0 || !sec.equals(_0_) )
			buffer.append(TIME_INDICATOR);
		if ( hrs != 0 )
		{
			buffer.append(hrs);
			buffer.append(HOUR_INDICATOR);
		}
		if ( min != 0 )
		{
			buffer.append(min);
			buffer.append(MINUTE_INDICATOR);
		}
		if ( !sec.equals(_0_) )
		{
			buffer.append(sec);
			buffer.append(SECOND_INDICATOR);
		}
		if ( peanut && hrs == 0 && min == 0 && sec.equals(_0_) )
		{
			buffer.append(TIME_INDICATOR);
			buffer.append('0');
			buffer.append(SECOND_INDICATOR);
		}

		return buffer;
	}

	/**
	 * Writes a day-time duration whose day count and seconds are decimal. It is used on the
	 * BigDecimal fallback paths, where the values may exceed the long range or carry more than
	 * millisecond precision. Zero fields are left out; an all-zero value is written as PT0S. The
	 * day count is written in full, but the test for a zero day looks only at its intValue.
	 */
	private static CharArrayReference makeDayTimeDuration( java.math.BigDecimal day, int hrs, int min,
		java.math.BigDecimal sec, boolean isNeg)
	{
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();

		if ( isNeg )
			buffer.append(NEGATIVE_INDICATOR);

		buffer.append(DURATION_INDICATOR);
		boolean peanut = day.intValue() == 0;
		if ( !peanut )
		{
			buffer.append(day);
			buffer.append(DAY_INDICATOR);
		}
		boolean seconds = sec.compareTo(_0_) != 0;
		if ( hrs != 0 || min != 0 || seconds )
			buffer.append(TIME_INDICATOR);
		if ( hrs != 0 )
		{
			buffer.append(hrs);
			buffer.append(HOUR_INDICATOR);
		}
		if ( min != 0 )
		{
			buffer.append(min);
			buffer.append(MINUTE_INDICATOR);
		}
		// The seconds are written in plain notation, never in exponent form, without trailing
		// zeros: "5.000" becomes "5" and "5.500" becomes "5.5".
		if ( seconds )
		{
			buffer.append(sec.stripTrailingZeros().toPlainString());
			buffer.append(SECOND_INDICATOR);
		}
		// With no day, hour, minute or seconds written, "P" alone would not be a valid duration,
		// so PT0S is written instead.
		if ( peanut && hrs == 0 && min == 0 && !seconds )
		{
			buffer.append(TIME_INDICATOR);
			buffer.append('0');
			buffer.append(SECOND_INDICATOR);
		}

		return buffer;
	}

	/**
	 * Writes a year-month duration such as "-P1Y2M". Both fields are expected to be non-negative,
	 * with the sign passed separately in isNeg. For example, 14 months becomes year 1, month 2,
	 * giving P1Y2M.
	 */
	private static CharArrayReference makeYearMonthDuration(long year, int month, boolean isNeg)
	{
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();

		if ( isNeg )
			buffer.append(NEGATIVE_INDICATOR);

		buffer.append(DURATION_INDICATOR);

		if ( year != 0 || month == 0 ) // a zero duration is written as P0Y
		{
			buffer.append(year);
			buffer.append(YEAR_INDICATOR);
		}
		if ( month != 0 )
		{
			buffer.append(month);
			buffer.append(MONTH_INDICATOR);
		}

		return buffer;
	}

	/**
	 * The decimal-year form of the year-month writer, used when the total number of months
	 * exceeded the long range. Zero is written in the same way as P0Y.
	 */
	private static CharArrayReference makeYearMonthDuration(java.math.BigDecimal year,
		int month, boolean isNeg)
	{
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();

		if ( isNeg )
			buffer.append(NEGATIVE_INDICATOR);

		buffer.append(DURATION_INDICATOR);
		if ( year.compareTo(_0_) != 0 || month == 0 ) // a zero duration is written as P0Y
		{
			buffer.append(year);
			buffer.append(YEAR_INDICATOR);
		}
		if ( month != 0 )
		{
			buffer.append(month);
			buffer.append(MONTH_INDICATOR);
		}

		return buffer;
	}

	/**
	 * Floor division on doubles. A negative quotient with a non-zero remainder is lowered by one
	 * before truncation. For example, -1 / 12 gives -0.083, which becomes -1.083 and then
	 * truncates to -1, whereas plain truncation would give 0. A result beyond the int range is cut
	 * by the cast.
	 */
	private static int quotient(double dividend, double divisor)
	{
		double b = dividend / divisor;
		if ( b < 0 && dividend % divisor != 0 )
			b -= 1;
		return (int) b;
	}

	/**
	 * Quotient for a range that starts at lowerBound rather than 0. For months this is (instant -
	 * 1) / 12, floored.
	 */
	private static int quotient(double instant, double lowerBound, double upperBound)
	{
		 return quotient(instant - lowerBound, upperBound - lowerBound);
	}

	/**
	 * A remainder whose sign follows the divisor, built on the floor quotient. For example,
	 * modulo(-1, 60) = -1 - (-1 * 60) = 59, which is what lets negative carries wrap correctly.
	 */
	private static int modulo(double dividend, double divisor)
	{
		return (int) (dividend - quotient(dividend, divisor) * divisor);
	}

	/**
	 * A modulo that keeps the result in lowerBound..upperBound-1. For example, modulo(0, 1, 13) =
	 * modulo(-1, 12) + 1 = 11 + 1 = 12, so month 0 maps to December.
	 */
	private static int modulo(double instant, double lowerBound, double upperBound)
	{
		return (int) (modulo(instant - lowerBound, upperBound - lowerBound) + lowerBound);
	}

	/**
	 * Gives the length of a month. The month may lie outside 1..12: it is normalised first, and
	 * the year is moved by the same carry. So (2000, 0) is read as December 1999, and (2000, 14)
	 * as February 2001.
	 */
	private static int maximumDayInMonthFor(int year, int month)
	{
		int md;
		int normalizedMonth = modulo(month, 1, 13);
		year += quotient(month, 1, 13);

	switch ( normalizedMonth )
	{
		case JANUARY: case MARCH: case MAY: case JULY: case AUGUST: case OCTOBER: case DECEMBER:
			md = 31; break;
		case APRIL: case JUNE: case SEPTEMBER: case NOVEMBER:
			md = 30; break;
		case FEBRUARY:
			// Gregorian leap rule. A year divisible by 400 is a leap year, such as 2000. A year
			// divisible by 100 but not by 400 is not, such as 1900. Any other year divisible by 4
			// is. The floor modulo keeps the rule working for negative years.
			if (
				modulo(year, 400) == 0 ||
				modulo(year, 100) != 0 && modulo(year, 4) == 0 )
				md = 29;
			else
				md = 28;
			break;
		// After the 1-based normalisation the month is always in 1..12 for whole-number input, so
		// this branch is reached only if the normalisation yields something else.
		default:
			throw new RuntimeException("Dates::maximumDayInMonthFor:invalid year.");
		}
		return md;
	}

	/**
	 * Appends a zone suffix to a value by building a new array that holds the value's characters
	 * followed by the suffix, and re-attaching the value to it. The old backing array is not
	 * written to.
	 */
	protected static void appendLocalTimeZone(TypedValue id, XSDayTimeDuration dtd)
	{
		char[] idArray = id.getArray();
		int idOffset = id.getOffset();
		int idLength = id.getLength();
		char[] dtdArray = convertDayTimeDurationToTimeZone(dtd);

		char[] array = new char[idLength + dtdArray.length];
		System.arraycopy(idArray, idOffset, array, 0, idLength);
		System.arraycopy(dtdArray, 0, array, idLength, dtdArray.length);

		id.attach(array, 0, array.length);
	}

	/**
	 * Converts a day-time duration into a time-zone suffix. A zero offset becomes "Z"; anything
	 * else becomes six characters, "+hh:mm" or "-hh:mm". For example, -PT5H30M gives hours -5,
	 * written "-5", so digit index 1 is used and padded to "05", and the minutes are made
	 * positive, giving "-05:30". The sign is taken from the hours alone, and only the hours and
	 * minutes are read.
	 */
	private static char[] convertDayTimeDurationToTimeZone(XSDayTimeDuration timeZone)
	{
		boolean isNegative = false;
		int offset = 0;
		long sec = -1;

		try
		{
			// If the total seconds overflow, sec stays at -1, which is non-zero, so the "Z"
			// shortcut is skipped and the value is formatted from its fields.
			sec = timeZone.getTotalSeconds();
		}
		catch ( OverflowException o )
		{
			// sec stays -1, so the hours and minutes are read below
		}

		if ( (sec) == 0 )
			return new char[]{ 'Z' };

		XSInteger integer = new XSInteger();

		timeZone.getHours( integer );
		int timeZoneHours = integer.getIntegerValue();
		char[] hourAsDigits = Integer.toString(timeZoneHours).toCharArray();
		timeZone.getMinutes( integer );
		int timeZoneMinutes = integer.getIntegerValue();
		if ( timeZoneMinutes < 0 )
			timeZoneMinutes *= -1;

		char[] minuteAsDigits = Integer.toString(timeZoneMinutes).toCharArray();
		char[] timeZoneStringRep = new char[6];
		if ( timeZoneHours < 0 )
		{
			timeZoneStringRep[offset] = NEGATIVE_INDICATOR;
			isNegative = true;
		}
		else
		{
			timeZoneStringRep[offset] = POSITIVE_INDICATOR;
		}
		++offset;
		// A one-digit hour is zero-padded. For a negative hour the digits start after the '-' that
		// Integer.toString put at index 0, which is why index 1 is used.
		if ( timeZoneHours > -10 && timeZoneHours < 10 )
		{
			timeZoneStringRep[offset] = DATE_TIME_PADDING;
			++offset;
			if ( isNegative )
				timeZoneStringRep[offset] = hourAsDigits[1];
			else
				timeZoneStringRep[offset] = hourAsDigits[0];
			++offset;
		}
		else
		{
			// Two-digit hours are copied from after the minus sign when the hour is negative.
			// Exactly two characters are taken.
			if ( isNegative )
				System.arraycopy( hourAsDigits, 1, timeZoneStringRep, offset, 2);
			else
				System.arraycopy( hourAsDigits, 0, timeZoneStringRep, offset, 2);
			offset += 2;
		}
		timeZoneStringRep[offset] = TIME_SEPARATOR;
		++offset;
		if ( minuteAsDigits.length < 2 )
		{
			timeZoneStringRep[offset] = DATE_TIME_PADDING;
			++offset;
			timeZoneStringRep[offset] = minuteAsDigits[0];
			++offset;
		}
		else
		{
			System.arraycopy( minuteAsDigits, 0, timeZoneStringRep, offset, 2);
			offset += 2;
		}

		return timeZoneStringRep;
	}
}
