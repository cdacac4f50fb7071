/*
 * Converts between broken-down date and time fields and epoch milliseconds in a time zone, with
 * Julian day numbers as the middle step. The set overloads build a Julian day from year, month and
 * day and turn it into milliseconds. They then add the time of day and subtract the zone offsets
 * to store UTC in m_time. computeFields goes the other way: it adds the zone offset to m_time,
 * lets timeToFields split the day count into year, month and day, then takes the time of day from
 * the remainder. Julian leap rules apply before the cutover and Gregorian rules after it; months
 * are zero-based throughout.
 */
package com.drabenix.xquery.common;

import java.util.TimeZone;

import sun.util.calendar.ZoneInfo;

public class DateTimeConvertor
{
    /**
     * Era codes stored in m_era by timeToFields: years below 1 become BC, all others AD.
     */
    public static final int BC = 0;
    public static final int AD = 1;
    public static final int SUNDAY = 1;
    /**
     * Julian day number of 1 January of year 1; the Gregorian branch of timeToFields counts days
     * from it before splitting them into cycles.
     */
    private static final int JAN_1_1_JULIAN_DAY = 1721426;
    /**
     * Days before the first of each month in a common year, indexed by zero-based month; March
     * (index 2) starts after 59 days.
     */
    private static final int[] NUM_DAYS =
    {
        0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334
    };
    /**
     * Same table for leap years, one larger from March on because 29 February is counted.
     */
    private static final int[] LEAP_NUM_DAYS =
    {
        0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335
    };
    /**
     * Julian day number whose millisecond value is zero; julianDayToMillis and millisToJulianDay
     * use the same number as a literal.
     */
    private static final int EPOCH_JULIAN_DAY = 2440588;
    private static final int ONE_SECOND = 1000;
    private static final int ONE_MINUTE = ONE_SECOND * 60;
    private static final int ONE_HOUR = ONE_MINUTE * 60;
    public static final int JANUARY = 0;
    /**
     * Typed long so that products with day counts are computed in long and do not overflow int.
     */
    private static final long ONE_DAY =  86400000;
    /**
     * Positions in IS_VALUE_SET, one for each field the seven-argument set can write.
     */
    public static final int YEAR_INDEX = 0;
    public static final int MONTH_INDEX = 1;
    public static final int DATE_INDEX = 2;
    public static final int HOUR_INDEX = 3;
    public static final int MINUTE_INDEX = 4;
    public static final int SECOND_INDEX = 5;
    public static final int MILLISECOND_INDEX = 6;
    /**
     * Per-object flags, all true at first; the seven-argument set writes a field only when its
     * flag is true. The shorter set overloads clear the time-of-day flags, and no method here sets
     * a flag back, so later calls on the same object keep the stored time-of-day values.
     */
    public final boolean[] IS_VALUE_SET;
    {
        IS_VALUE_SET = new boolean[]
        {
            true, true, true, true, true, true, true
        };
    }
    
    /**
     * The cutover instant in epoch milliseconds; its normalized copy is what set and timeToFields
     * compare against.
     */
    private long gregorianCutover;
    private transient int gregorianCutoverYear;
    private transient long normalizedGregorianCutover;
    /**
     * The instant in UTC epoch milliseconds; set writes it and computeFields reads it.
     */
    private long m_time;
    private TimeZone m_timeZone;

    /**
     * Local fields for m_time; after computeFields, m_24hour runs 0 to 23.
     */
    private int m_millisecond;
    private int m_second;
    private int m_minute;
    private int m_24hour;
    private int m_date;
    private int m_month;
    private int m_year;
    /**
     * Standard and daylight-saving offsets in milliseconds, written only by computeFields.
     */
    private int m_zoneOffset;
    private int m_dstOffset;
    private int m_era;

    /**
     * Starts at the current instant and fills the fields from it. The cutover fields are assigned
     * before computeFields because timeToFields compares against normalizedGregorianCutover.
     */
    public DateTimeConvertor(TimeZone tz)
    {
        m_timeZone = tz;
        m_time = System.currentTimeMillis();
        gregorianCutover = -12219292800000L;
        gregorianCutoverYear = 1582;
        normalizedGregorianCutover = gregorianCutover;
        computeFields();
    }

    /**
     * Builds local midnight of the given date in the default zone. computeFields is not called, so
     * m_era and the offset fields stay 0.
     */
    public DateTimeConvertor(int year, int month, int date)
    {
        gregorianCutover = -12219292800000L;
        gregorianCutoverYear = 1582;
        normalizedGregorianCutover = gregorianCutover;
        m_timeZone = TimeZone.getDefault();
        set(year, month, date);
    }

    /**
     * Same as the date constructor, but with the millisecond field left at 0.
     */
    public DateTimeConvertor(int year, int month, int date, int hour, int minute, int second)
    {
        gregorianCutover = -12219292800000L;
        gregorianCutoverYear = 1582;
        normalizedGregorianCutover = gregorianCutover;
        m_timeZone = TimeZone.getDefault();
        set(year, month, date, hour, minute, second);
    }

    public DateTimeConvertor(int year, int month, int date, int hour, int minute, int second, int millisecond)
    {
        gregorianCutover = -12219292800000L;
        gregorianCutoverYear = 1582;
        normalizedGregorianCutover = gregorianCutover;
        m_timeZone = TimeZone.getDefault();
        set(year, month, date, hour, minute, second, millisecond);
    }

    public long getTimeInMillis()
    {
        return m_time;
    }

    /**
     * Clearing the time-of-day flags makes the seven-argument call leave those fields as they are;
     * on a new object they are still 0, which gives midnight.
     */
    public long set(int year, int month, int date)
    {
        IS_VALUE_SET[HOUR_INDEX] = false;
        IS_VALUE_SET[MINUTE_INDEX] = false;
        IS_VALUE_SET[SECOND_INDEX] = false;
        IS_VALUE_SET[MILLISECOND_INDEX] = false;
        return set(year, month, date, 0, 0, 0, 0);
    }

    /**
     * Clears only the millisecond flag, so a new object gets millisecond 0.
     */
    public long set(int year, int month, int date, int hour, int minute, int second)
    {
        IS_VALUE_SET[MILLISECOND_INDEX] = false;
        return set(year, month, date, hour, minute, second, 0);
    }

    /**
     * Stores and returns UTC milliseconds for the local wall time. The calendar is chosen from the
     * year argument even when the flags keep an older m_year. The month must be 0 to 11 because it
     * indexes the day tables directly. Date and time values are only added as offsets, so they
     * roll over: date 32 in January lands on 1 February.
     */
    public long set(int year, int month, int date, int hour, int minute, int second, int millisecond)
    {
        boolean gregorian = year >= gregorianCutoverYear;
        if(IS_VALUE_SET[YEAR_INDEX])
        {
            m_year = year;
        }
        if(IS_VALUE_SET[MONTH_INDEX])
        {
            m_month = month;
        }
        if(IS_VALUE_SET[DATE_INDEX])
        {
            m_date = date;
        }
        if(IS_VALUE_SET[HOUR_INDEX])
        {
            m_24hour = hour;
        }
        if(IS_VALUE_SET[MINUTE_INDEX])
        {
            m_minute = minute;
        }
        if(IS_VALUE_SET[SECOND_INDEX])
        {
            m_second = second;
        }
        if(IS_VALUE_SET[MILLISECOND_INDEX])
        {
            m_millisecond = millisecond;
        }
        // Julian rule first, every fourth year; the Gregorian branch narrows it.
        boolean leapYear = m_year % 4 == 0;
        long previousYear = m_year - 1;
        // For 1 January 1970 (month 0, date 1): 365*1969 + 492 + 1721423 = 2440600. The Gregorian
        // step adds 4 - 19 + 2 = -13, and month offset 0 plus date 1 give 2440588, so millis comes
        // out as 0.
        long julianDay = 365L * previousYear + floorDivide(previousYear, 4L) + 1721423L;
        if(gregorian)
        {
            leapYear = leapYear && (m_year % 100 != 0 || m_year % 400 == 0);
            julianDay += floorDivide(previousYear, 400L) - floorDivide(previousYear, 100L) + 2L;
        }
        julianDay += leapYear ? LEAP_NUM_DAYS[m_month] : NUM_DAYS[m_month];
        julianDay += m_date;
        long millis = julianDayToMillis(julianDay);
        boolean afterCutover = millis >= normalizedGregorianCutover;
        if(gregorian != afterCutover && julianDay != -106749550580L)
        {
            millis = julianDayToMillis(julianDay);
        }
        // Adds the time of day; 13:05:07.250 adds ((13*60+5)*60+7)*1000+250 = 47107250 ms.
        millis += (((long)m_24hour * 60L + (long)m_minute) * 60L + (long)m_second) * 1000L + (long)m_millisecond;
        // A null zone falls back to the default zone, which is then kept for later calls.
        if(m_timeZone == null)
        {
            m_timeZone = TimeZone.getDefault();
        }
        // convert the local wall time to UTC using the zone and DST offsets
        int offsets[] = new int[2];
        ((ZoneInfo)m_timeZone).getOffsetsByWall(millis, offsets);
        // Subtracts the standard plus the daylight offset, so in a zone at +1 hour local midnight
        // becomes 23:00 UTC of the day before. The zone must be a ZoneInfo, or the cast throws
        // ClassCastException.
        return m_time = millis - ((long)offsets[0] + (long)offsets[1]);
    }

    private final TimeZone getTimeZone()
    {
        return m_timeZone;
    }

    /**
     * Rounds toward negative infinity, unlike Java's truncating /: floorDivide(-1, 4) gives 0/4 -
     * 1 = -1, where -1/4 gives 0. The denominator must be positive.
     */
    private static final long floorDivide(long numerator, long denominator)
    {
        return numerator >= 0L ? numerator / denominator : (numerator + 1L) / denominator - 1L;
    }

    private static final int floorDivide(int numerator, int denominator)
    {
        return numerator >= 0 ? numerator / denominator : (numerator + 1) / denominator - 1;
    }

    /**
     * Also writes a remainder into remainder[0], which lies in 0 to denominator-1 for a positive
     * denominator; -1 divided by 4 gives quotient -1 and remainder 3.
     */
    private static final int floorDivide(int numerator, int denominator, int remainder[])
    {
        if(numerator >= 0)
        {
            remainder[0] = numerator % denominator;
            return numerator / denominator;
        } else
        {
            int quotient = (numerator + 1) / denominator - 1;
            remainder[0] = numerator - quotient * denominator;
            return quotient;
        }
    }

    /**
     * Variant for long day counts; the quotient and remainder are narrowed to int.
     */
    private static final int floorDivide(long numerator, int denominator, int remainder[])
    {
        if(numerator >= 0L)
        {
            remainder[0] = (int)(numerator % (long)denominator);
            return (int)(numerator / (long)denominator);
        } else
        {
            int quotient = (int)((numerator + 1L) / (long)denominator - 1L);
            remainder[0] = (int)(numerator - (long)(quotient * denominator));
            return quotient;
        }
    }

    /**
     * Days past the epoch day times ONE_DAY; Julian day 2440589 gives 86400000.
     */
    private static final long julianDayToMillis(long julianDay)
    {
        return (julianDay - 2440588L) * ONE_DAY;
    }

    /**
     * Uses floor division, so every instant inside a day maps to that day, including negative
     * millis; -1 gives 2440587.
     */
    private static final long millisToJulianDay(long millis)
    {
        return 2440588L + floorDivide(millis, ONE_DAY);
    }

    /**
     * Fills the date and time fields from m_time in this object's zone. Only ZoneInfo zones are
     * handled; any other zone throws a RuntimeException.
     */
    protected void computeFields()
    {
        TimeZone timezone = getTimeZone();
        int offsets[] = new int[2];
        if(timezone instanceof ZoneInfo)
        {
            int offset = ((ZoneInfo)timezone).getOffsets(m_time, offsets);
            long localMillis = m_time + (long)offset;
            // clamp when adding the offset overflows
            if(m_time > 0L && localMillis < 0L && offset > 0)
            {
                localMillis = 0x7fffffffffffffffL;
            } else
            if(m_time < 0L && localMillis > 0L && offset < 0)
            {
                localMillis = 0x8000000000000000L;
            }
            // Year, month and day come from the whole days in localMillis; the time of day is
            // taken from the rest below.
            timeToFields(localMillis);
            // Milliseconds since local midnight; 3723004 splits through the divisions below into 4
            // ms, 3 s, 2 min and hour 1.
            int millisInDay = (int)(localMillis - floorDivide(localMillis, ONE_DAY) * ONE_DAY);
            if(millisInDay < 0)
            {
                millisInDay = (int)((long)millisInDay + ONE_DAY);
            }
            m_millisecond = millisInDay % 1000;
            millisInDay /= 1000;
            m_second = millisInDay % 60;
            millisInDay /= 60;
            m_minute = millisInDay % 60;
            millisInDay /= 60;
            m_24hour = millisInDay;
            // Both offsets are kept for the same instant the fields describe.
            m_zoneOffset = offsets[0];
            m_dstOffset = offsets[1];
        } else
        {
            throw new RuntimeException("Incomplete code.");
        }
    }

    /**
     * Turns local milliseconds into era, year, zero-based month and day of month. Instants from
     * the cutover on use the Gregorian cycle split, and earlier ones a closed-form Julian year
     * formula. Both branches yield a zero-based dayOfYear and a leap flag, which the shared tail
     * turns into month and day.
     */
    private final void timeToFields(long millis)
    {
        int dayOfYear;
        int year;
        boolean leapYear;
        int rawDayOfWeek;
        if(millis >= normalizedGregorianCutover)
        {
            // split the day count into 400-, 100-, 4- and 1-year cycles
            long days = millisToJulianDay(millis) - JAN_1_1_JULIAN_DAY;
            int n400;
            int n100;
            int n4;
            int n1;
            // Positive counts use plain / and %; zero and negative counts go through floorDivide
            // so that remainders stay non-negative.
            if(days > 0L)
            {
                n400 = (int)(days / 146097L);
                int remainder = (int)(days % 146097L);
                n100 = remainder / 36524;
                remainder %= 36524;
                n4 = remainder / 1461;
                remainder %= 1461;
                n1 = remainder / 365;
                dayOfYear = remainder % 365;
            } else
            {
                int remainder[] = new int[1];
                n400 = floorDivide(days, 146097, remainder);
                n100 = floorDivide(remainder[0], 36524, remainder);
                n4 = floorDivide(remainder[0], 1461, remainder);
                n1 = floorDivide(remainder[0], 365, remainder);
                dayOfYear = remainder[0];
            }
            // Counts whole years elapsed; the increment below turns it into the calendar year, so
            // days 0 gives year 1.
            year = 400 * n400 + 100 * n100 + 4 * n4 + n1;
            // n100 or n1 reaches 4 only on the final day of a 400- or 4-year cycle, day 365 of a
            // leap year. There the count already equals the year: days 1460 gives year 4.
            if(n100 != 4 && n1 != 4)
            {
                year++;
            } else
            {
                // last day of a leap year
                dayOfYear = 365;
            }
            leapYear = (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0);
            rawDayOfWeek = (int)((days + 1L) % 7L);
        } else
        {
            long days = millisToJulianDay(millis) - 1721424L;
            // Four Julian years hold 1461 days; dayOfYear is what remains after subtracting the
            // days of all earlier years.
            year = (int)floorDivide(4L * days + 1464L, 1461L);
            dayOfYear = (int)(days - (365 * (year - 1) + floorDivide(year - 1, 4)));
            leapYear = (year & 3) == 0;
            rawDayOfWeek = (int)((days - 1L) % 7L);
        }
        // The month formula treats February as 30 days long, so days from March on are shifted by
        // 2, or 1 in a leap year. For dayOfYear 59 in a common year, (12*61+6)/367 = 2 gives
        // March, and day 59-59+1 = 1.
        int correction = 0;
        if(dayOfYear >= (leapYear ? 60 : 59))
        {
            correction = leapYear ? 1 : 2;
        }
        int month = (12 * (dayOfYear + correction) + 6) / 367;
        int dayOfMonth = dayOfYear - (leapYear ? LEAP_NUM_DAYS[month] : NUM_DAYS[month]) + 1;
        // Maps the raw remainder, which is negative for days before the start point, onto 1 to 7.
        int dayOfWeek = rawDayOfWeek + (rawDayOfWeek < 0 ? 8 : 1);
        int era = AD;
        int yearOfEra = year;
        // There is no year zero: year 0 becomes 1 BC and -1 becomes 2 BC.
        if(yearOfEra < 1)
        {
            era = BC;
            yearOfEra = 1 - yearOfEra;
        }
        m_era = era;
        m_year = yearOfEra;
        m_month = JANUARY + month;
        m_date = dayOfMonth;
    }

    @Override
    public String toString()
    {
        // Fields print without padding and with the zero-based month, so 5 January 2020 shows
        // month 0; the zone's own toString follows the milliseconds directly.
        return "" + m_year + "-" + m_month + "-" + m_date + "T" + m_24hour + ":" + m_minute + ":" + m_second + "." + m_millisecond + m_timeZone;
    }

    /**
     * After computeFields this is the year within m_era, so 1 BC reads as 1; after set it is the
     * year as passed.
     */
    public int getYear()
    {
        return m_year;
    }

    /**
     * Zero-based, 0 for January.
     */
    public int getMonth()
    {
        return m_month;
    }

    public int getDate()
    {
        return m_date;
    }

    public int getHour()
    {
        return m_24hour;
    }

    public int getMinute()
    {
        return m_minute;
    }

    public int getSecond()
    {
        return m_second;
    }

}
