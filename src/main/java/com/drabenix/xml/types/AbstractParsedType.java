package com.drabenix.xml.types;

import com.drabenix.error.TLException;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The atomic types whose value is parsed out of the lexical form into fields (qualified names,
 * URIs, binaries, durations, dates and times). The fields of the date and time types (XML
 * Schema 1.0 years, without a year zero; seconds with a fraction; an optional time zone in
 * minutes) and their common operations live here, selected by {@link #getFormat()}.
 */
public abstract class AbstractParsedType extends XSAnyAtomicType
{
	/**
	 * Bit flags that getFormat() combines. Each combination gets its own pattern, cached in
	 * PATTERNS under the flag value, which is at most 15.
	 */
	protected static final int YEAR = 1;
	protected static final int MONTH = 2;
	protected static final int DAY = 4;
	protected static final int TIME = 8;
	protected static final int DATE = YEAR | MONTH | DAY;
	protected static final int DATE_TIME = DATE | TIME;

	/** The time zone of a value without one. */
	protected static final int NO_TIME_ZONE = Integer.MIN_VALUE;

	/**
	 * Named groups, in the order of m_positions: group i uses entries 2i (start) and 2i + 1
	 * (length).
	 */
	private static final String[] GROUPS = { "Y", "M", "D", "h", "m", "s", "f", "z" };
	/**
	 * Filled lazily without synchronization; two threads may each compile and store the same
	 * pattern.
	 */
	private static final Pattern[] PATTERNS = new Pattern[16];

	/**
	 * Absent year, month and day take 1972, 12 and 31, as parseDate sets them.
	 */
	protected long m_year = 1972;
	protected int m_month = 12;
	protected int m_day = 31;
	protected int m_hour;
	protected int m_minute;
	protected BigDecimal m_second = BigDecimal.ZERO;
	protected int m_timeZone = NO_TIME_ZONE;
	/** Start index in the array and length of each field of the lexical form, in GROUPS order. */
	private final int[] m_positions = new int[16];

	/**
	 * The fields of a date or time type (YEAR, MONTH, DAY, TIME); 0 for the other types.
	 */
	protected int getFormat()
	{
		return 0;
	}

	// The date and time types parse, format, cast and compare by their fields; the other types
	// override parse, canonical and compareValue (and have no cast here, as getFormat() is 0).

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

	protected int compareValue(TypedValue other) throws TLException
	{
		return other instanceof AbstractParsedType ? compareDates((AbstractParsedType) other) : super.compareValue(other);
	}

	/**
	 * Compares two values of the same date or time type by their points in time.
	 */
	public int safeCompare(AbstractParsedType other)
	{
		return instant().compareTo(other.instant());
	}

	// ---------------------------------------------------------------- parsing and formatting

	private static Pattern pattern(int format)
	{
		Pattern pattern = PATTERNS[format];
		if (pattern == null)
		{
			StringBuilder b = new StringBuilder();
			// An optional minus sign, then four digits, or more than four only without a leading
			// zero. "0024" and "12024" match; "00024" does not.
			if ((format & YEAR) != 0)
				b.append("(?<Y>-?(?:[1-9]\\d{4,}|\\d{4}))");
			else if ((format & (MONTH | DAY)) != 0)
				b.append((format & MONTH) != 0 ? "-" : "--");
			if ((format & MONTH) != 0)
				b.append("-(?<M>\\d\\d)");
			if ((format & DAY) != 0)
				b.append("-(?<D>\\d\\d)");
			// gMonth also accepts a trailing "--", as in "--12--".
			if (format == MONTH)
				b.append("(?:--)?");
			// A time alone has no leading T; the fraction may have any number of digits.
			if ((format & TIME) != 0)
				b.append(format == TIME ? "" : "T").append("(?<h>\\d\\d):(?<m>\\d\\d):(?<s>\\d\\d)(?:\\.(?<f>\\d+))?");
			// The zone's range is checked in parseDate, not by the pattern.
			b.append("(?<z>Z|[+-]\\d\\d:\\d\\d)?");
			PATTERNS[format] = pattern = Pattern.compile(b.toString());
		}
		return pattern;
	}

	/**
	 * Parses the lexical form of a date or time type into the fields.
	 */
	protected final boolean parseDate(String lexical)
	{
		int format = getFormat();
		Matcher m = pattern(format).matcher(lexical);
		if (!m.matches())
			return false;
		m_year = has(format, YEAR) ? Long.parseLong(m.group("Y")) : 1972;
		// An absent month is 1 for gYear and 12 otherwise. An absent day is 1 when a year or month
		// is present and 31 otherwise. So "2004" gives 2004-01-01, and "---15" gives 1972-12-15.
		m_month = has(format, MONTH) ? Integer.parseInt(m.group("M")) : has(format, YEAR) ? 1 : 12;
		m_day = has(format, DAY) ? Integer.parseInt(m.group("D")) : has(format, YEAR) || has(format, MONTH) ? 1 : 31;
		m_hour = m_minute = 0;
		m_second = BigDecimal.ZERO;
		m_timeZone = NO_TIME_ZONE;
		if (has(format, TIME))
		{
			m_hour = Integer.parseInt(m.group("h"));
			m_minute = Integer.parseInt(m.group("m"));
			// The fraction keeps all its digits, so "05.1250" gives 5.1250; trailing zeros are
			// removed only in formatDate.
			m_second = new BigDecimal(m.group("f") == null ? m.group("s") : m.group("s") + "." + m.group("f"));
		}
		String zone = m.group("z");
		if (zone != null)
		{
			// "Z" gives 0; otherwise hours come from characters 1-2 and minutes from 4-5 of
			// "+hh:mm".
			int hours = zone.equals("Z") ? 0 : Integer.parseInt(zone.substring(1, 3));
			int minutes = zone.equals("Z") ? 0 : Integer.parseInt(zone.substring(4, 6));
			// At most 14:00 either way: +14:00 passes, while +14:01 and +13:60 fail.
			if (minutes > 59 || hours * 60 + minutes > 14 * 60)
				return false;
			m_timeZone = (zone.startsWith("-") ? -1 : 1) * (hours * 60 + minutes);
		}
		// Year 0 is rejected. The year bounds come before daysInMonth, which casts the year to
		// int. Without a year the day is checked against leap year 2000, so "--02-29" passes.
		// Seconds must stay below 60, and 24:00:00 is allowed only with zero minutes and seconds.
		if (m_year == 0 || m_year > Integer.MAX_VALUE || m_year < -Integer.MAX_VALUE || m_month < 1 || m_month > 12
			|| m_day < 1 || m_day > daysInMonth(has(format, YEAR) ? m_year : 2000, m_month)
			|| m_minute > 59 || m_second.compareTo(BigDecimal.valueOf(60)) >= 0
			|| m_hour > 24 || (m_hour == 24 && (m_minute != 0 || m_second.signum() != 0)))
			return false;
		// 24:00:00 becomes 00:00:00 of the next day, so 1999-12-31T24:00:00 gives
		// 2000-01-01T00:00:00. A time with no day just becomes 00:00:00.
		if (m_hour == 24)
		{
			m_hour = 0;
			if (has(format, DAY))
				addDays(1);
		}
		// Match offsets are taken in lexical, which this assumes is the array's text without its
		// leading blanks. The blanks counted here turn those offsets into array indexes.
		int lead = 0;
		while (m_offset + lead < m_offset + m_length && Lexical.isBlank(m_array[m_offset + lead]))
			lead++;
		for (int i = 0; i < GROUPS.length; i++)
		{
			// hasGroup is checked first, because asking the matcher for a group its pattern lacks
			// throws.
			boolean present = hasGroup(format, i) && m.start(GROUPS[i]) >= 0;
			int end = m.group("z") != null ? m.start("z") : m.end();
			// An absent group gets start 0 and length 0. The zone (group 7), when absent, starts
			// where it would be, at the end of the match.
			m_positions[2 * i] = m_offset + lead + (present ? m.start(GROUPS[i]) : i == 7 ? end : 0);
			m_positions[2 * i + 1] = present ? m.end(GROUPS[i]) - m.start(GROUPS[i]) : 0;
		}
		return true;
	}

	private static boolean hasGroup(int format, int group)
	{
		// Groups 3 to 6 (hour, minute, second, fraction) belong to TIME; every pattern has the
		// zone group.
		switch (group)
		{
		case 0:
			return has(format, YEAR);
		case 1:
			return has(format, MONTH);
		case 2:
			return has(format, DAY);
		case 7:
			return true;
		default:
			return has(format, TIME);
		}
	}

	private static boolean has(int format, int field)
	{
		return (format & field) != 0;
	}

	/**
	 * The canonical form of a date or time type: no 24:00:00, no trailing zeros in the seconds,
	 * and Z for the time zone 00:00.
	 */
	protected final String formatDate()
	{
		int format = getFormat();
		StringBuilder b = new StringBuilder();
		if (has(format, YEAR))
		{
			if (m_year < 0)
				b.append('-');
			// The year is padded to at least four digits, so -5 gives "-0005".
			String year = Long.toString(Math.abs(m_year));
			for (int i = year.length(); i < 4; i++)
				b.append('0');
			b.append(year);
		}
		else if (has(format, MONTH | DAY))
			b.append(has(format, MONTH) ? "-" : "--");
		if (has(format, MONTH))
			two(b.append('-'), m_month);
		if (has(format, DAY))
			two(b.append('-'), m_day);
		if (has(format, TIME))
		{
			if (format != TIME)
				b.append('T');
			two(two(two(b, m_hour).append(':'), m_minute).append(':'), m_second.intValue());
			// The fraction is printed without trailing zeros: 5.250 gives ".25", and a whole
			// second prints nothing.
			BigDecimal fraction = m_second.subtract(BigDecimal.valueOf(m_second.intValue())).stripTrailingZeros();
			if (fraction.signum() != 0)
				b.append(fraction.toPlainString().substring(1));
		}
		if (m_timeZone != NO_TIME_ZONE)
		{
			if (m_timeZone == 0)
				b.append('Z');
			else
			{
				int zone = Math.abs(m_timeZone);
				// The zone in minutes is written as ±hh:mm, so -330 gives "-05:30".
				two(two(b.append(m_timeZone < 0 ? '-' : '+'), zone / 60).append(':'), zone % 60);
			}
		}
		return b.toString();
	}

	private static StringBuilder two(StringBuilder b, int value)
	{
		// Writes exactly two characters, which are correct only for 0 to 99.
		return b.append((char) ('0' + value / 10)).append((char) ('0' + value % 10));
	}

	// ---------------------------------------------------------------- calendar arithmetic

	private static long isoYear(long year)
	{
		// Schema years skip 0, so -1 is ISO year 0 and -44 is ISO -43.
		return year < 0 ? year + 1 : year;
	}

	static int daysInMonth(long year, int month)
	{
		return LocalDate.of((int) isoYear(year), month, 1).lengthOfMonth();
	}

	private long epochDay()
	{
		return LocalDate.of((int) isoYear(m_year), m_month, m_day).toEpochDay();
	}

	private void setEpochDay(long epochDay)
	{
		LocalDate date = LocalDate.ofEpochDay(epochDay);
		// The reverse mapping: ISO year 0 gives -1.
		m_year = date.getYear() <= 0 ? date.getYear() - 1 : date.getYear();
		m_month = date.getMonthValue();
		m_day = date.getDayOfMonth();
	}

	private void addDays(long days)
	{
		setEpochDay(epochDay() + days);
	}

	/**
	 * The local time of the value in seconds from 1970-01-01T00:00:00 (no time zone applied).
	 */
	private BigDecimal localSeconds()
	{
		// For example, 1970-01-02T01:00:00 gives 86400 + 3600 = 90000.
		return BigDecimal.valueOf(epochDay() * 86400L + m_hour * 3600L + m_minute * 60L).add(m_second);
	}

	/**
	 * The point in time in seconds since the epoch; a value without time zone is taken in the
	 * implicit time zone.
	 */
	protected final BigDecimal instant()
	{
		ensureParsed();
		int zone = m_timeZone == NO_TIME_ZONE ? implicitTimeZone() : m_timeZone;
		// The zone is subtracted, so 12:00 at +02:00 is 10:00 UTC.
		return localSeconds().subtract(BigDecimal.valueOf(zone * 60L));
	}

	/**
	 * The implicit time zone in minutes: from the current context, else (none, or a static context
	 * that has none while folding constants) the system's.
	 */
	static int implicitTimeZone()
	{
		TypeContext context = Context.getContext();
		if (context != null)
		{
			try
			{
				XSDayTimeDuration zone = context.getCurrentTimezone(new XSDayTimeDuration());
				if (!zone.isEmpty() && zone.validate())
					return zone.getTimeZoneMinutes();
			}
			catch (UnsupportedOperationException e)
			{
			}
		}
		// The system offset is taken at the current moment, not at the value's date.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}

	/**
	 * Sets the local fields from seconds since the epoch (local time).
	 */
	private void setLocalSeconds(BigDecimal seconds)
	{
		// divideAndRemainder truncates toward zero, so a negative remainder is moved into the
		// previous day. For example, -3600 gives day -1 and 82800 seconds, which is
		// 1969-12-31T23:00:00.
		BigDecimal[] split = seconds.divideAndRemainder(BigDecimal.valueOf(86400));
		long day = split[0].longValue();
		BigDecimal rest = split[1];
		if (rest.signum() < 0)
		{
			day--;
			rest = rest.add(BigDecimal.valueOf(86400));
		}
		setEpochDay(day);
		int whole = rest.intValue();
		m_hour = whole / 3600;
		m_minute = whole / 60 % 60;
		// The seconds keep their fraction: 3725.5 gives 01:02:05.5.
		m_second = rest.subtract(BigDecimal.valueOf(whole - whole % 60));
	}

	/**
	 * Sets the fields from a point in milliseconds and a time zone in minutes, in canonical form.
	 */
	protected final void attachInstant(long milliseconds, int timeZone)
	{
		m_timeZone = timeZone;
		// Milliseconds become seconds at scale 3 and are shifted by the zone into local time. 0 ms
		// at +60 gives 1970-01-01T01:00:00.000.
		setLocalSeconds(BigDecimal.valueOf(milliseconds, 3).add(BigDecimal.valueOf(timeZone * 60L)));
		attachFields();
	}

	/**
	 * Attaches the canonical form of the fields.
	 */
	protected final void attachFields()
	{
		attachCanonical(formatDate());
		ensurePositions();
	}

	private void ensurePositions()
	{
		// m_isParsed is reset so that ensureParsed does not skip the form just attached.
		m_isParsed = false;
		ensureParsed();
	}

	/**
	 * Sets the fields from a calendar (its time zone included).
	 */
	public void attach(Calendar calendar)
	{
		// ZONE_OFFSET plus DST_OFFSET gives the calendar's offset at its time, in milliseconds;
		// dividing by 60000 turns it into minutes.
		attachInstant(calendar.getTimeInMillis(),
			(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000);
	}

	/**
	 * Sets the fields (year, month 1-12, ..., milliseconds; a time zone in milliseconds).
	 */
	protected final void attachFields(long year, int month, int day, int hour, int minute, int second, int millisecond,
		boolean hasTimeZone, int timeZone)
	{
		m_year = year;
		m_month = month;
		m_day = day;
		m_hour = hour;
		m_minute = minute;
		// Seconds and milliseconds become one decimal of scale 3: 5 s and 250 ms give 5.250.
		m_second = BigDecimal.valueOf(second * 1000L + millisecond, 3);
		// The zone arrives in milliseconds and is stored in minutes.
		m_timeZone = hasTimeZone ? timeZone / 60000 : NO_TIME_ZONE;
		attachFields();
	}

	/**
	 * Returns the value as a calendar (in its time zone, else the implicit one).
	 */
	public Calendar getCalendar()
	{
		ensureParsed();
		int zone = m_timeZone == NO_TIME_ZONE ? implicitTimeZone() : m_timeZone;
		GregorianCalendar calendar = new GregorianCalendar(new SimpleTimeZone(zone * 60000, "UTC"));
		// A pure Gregorian calendar for all dates, matching the proleptic LocalDate arithmetic
		// used here.
		calendar.setGregorianChange(new java.util.Date(Long.MIN_VALUE));
		// Digits below the millisecond are truncated.
		calendar.setTimeInMillis(instant().movePointRight(3).longValue());
		return calendar;
	}

	// ---------------------------------------------------------------- fields

	/**
	 * Start (index in the array) and length of the fields of the lexical form: pairs for year,
	 * month, day (dates), hour, minute, second, fraction (times) and the time zone, in that
	 * order with the absent fields left out.
	 */
	public int get(int index)
	{
		ensureParsed();
		int format = getFormat();
		int k = 0;
		for (int i = 0; i < GROUPS.length; i++)
		{
			if (!hasGroup(format, i))
				continue;
			// index / 2 picks the k-th present group, and index & 1 picks its start (0) or length
			// (1). For a time, index 2 is the minute's start.
			if (k == index / 2)
				return m_positions[2 * i + (index & 1)];
			k++;
		}
		throw new IndexOutOfBoundsException(Integer.toString(index));
	}

	public boolean hasExplicitTimeZone()
	{
		ensureParsed();
		return m_timeZone != NO_TIME_ZONE;
	}

	/**
	 * The time zone in minutes (0 without one).
	 */
	public int getTimeZoneOffset()
	{
		// 0 cannot be told apart from Z; check hasExplicitTimeZone for that.
		return hasExplicitTimeZone() ? m_timeZone : 0;
	}

	public void getYear(XSInteger result)
	{
		ensureParsed();
		result.attachLong(m_year);
	}

	public void getMonth(XSInteger result)
	{
		ensureParsed();
		result.attachLong(m_month);
	}

	public void getDay(XSInteger result)
	{
		ensureParsed();
		result.attachLong(m_day);
	}

	public void getHour(XSInteger result)
	{
		ensureParsed();
		result.attachLong(m_hour);
	}

	public void getMinute(XSInteger result)
	{
		ensureParsed();
		result.attachLong(m_minute);
	}

	public void getSecond(XSDecimal result)
	{
		ensureParsed();
		result.attach(m_second);
	}

	/**
	 * Takes the value of another value of the same type.
	 */
	protected final void duplicateFrom(AbstractParsedType other)
	{
		attach(other);
	}

	/**
	 * Moves the value into a time zone (keeping the point in time), or, for an empty zone,
	 * drops its time zone (keeping the local time). A value without a time zone gets the zone.
	 */
	public void adjustToTimezone(XSDayTimeDuration timeZone)
	{
		ensureParsed();
		if (timeZone == null || timeZone.isEmpty())
			m_timeZone = NO_TIME_ZONE;
		else
		{
			int zone = timeZone.getTimeZoneMinutes();
			if (m_timeZone != NO_TIME_ZONE)
				setLocalSeconds(localSeconds().add(BigDecimal.valueOf((zone - m_timeZone) * 60L)));
			m_timeZone = zone;
		}
		attachFields();
	}

	/**
	 * Compares two values of the same date or time type by their points in time.
	 */
	protected final int compareDates(AbstractParsedType other) throws TLException
	{
		// Only values of the same class and of a date or time type compare; instant() applies the
		// implicit zone to values without one.
		if (other.getClass() != getClass() || getFormat() == 0)
			throw TypeException.notComparable(getTypeName(), other.getTypeName());
		return instant().compareTo(other.instant());
	}

	/**
	 * Casts a dateTime to the other date and time types, and a date to dateTime and the g types.
	 */
	protected final boolean convertDate(TypedValue source)
	{
		if (!(source instanceof AbstractParsedType))
			return false;
		AbstractParsedType date = (AbstractParsedType) source;
		int from = date.getFormat();
		int to = getFormat();
		// A dateTime converts to any date or time type, and a date to any of them but time; a
		// target with format 0 refuses every source.
		if (to == 0 || !(from == DATE_TIME || (from == DATE && to != TIME)))
			return false;
		m_year = date.m_year;
		m_month = date.m_month;
		m_day = date.m_day;
		m_hour = date.m_hour;
		m_minute = date.m_minute;
		m_second = date.m_second;
		m_timeZone = date.m_timeZone;
		attachFields();
		return true;
	}
}
