/*
 * Exercises the XML Schema date, time and duration types directly, without an engine. Each test
 * attaches a lexical form through the value helper, then checks validation, canonical output,
 * ordering by instant, casts, time-zone adjustment, duration totals, epoch instants and free-form
 * parsing.
 */
package com.drabenix.xml.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import org.junit.jupiter.api.Test;

class DateTypesTest
{
	/**
	 * Attaches the lexical form and returns the same object under its own static type, so
	 * validate, canonicalize or compare can be chained on it.
	 */
	private static <T extends TypedValue> T value(T value, String lexical)
	{
		value.attach(lexical);
		return value;
	}

	@Test
	void lexicalFormsAreAcceptedAndRefused()
	{
		// 2000 is a leap year (divisible by 400) but 2001 is not; +14:30 is past the fourteen-hour
		// offset limit; --02-29 passes since a month-day has no year; a T with no time part after
		// it fails.
		assertTrue(value(new XSDate(), "2000-02-29").validate());
		assertFalse(value(new XSDate(), "2001-02-29").validate());
		assertFalse(value(new XSDate(), "2001-13-01").validate());
		assertFalse(value(new XSDateTime(), "2001-01-01T10:00:00+14:30").validate());
		assertTrue(value(new XSGMonthDay(), "--02-29").validate());
		assertTrue(value(new XSGDay(), "---31Z").validate());
		assertFalse(value(new XSTime(), "24:00:01").validate());
		assertTrue(value(new XSDuration(), "-P1Y2M3DT4H5M6.5S").validate());
		assertFalse(value(new XSDuration(), "P1YT").validate());
		assertFalse(value(new XSDayTimeDuration(), "P1Y").validate());
		assertFalse(value(new XSYearMonthDuration(), "P1D").validate());
	}

	@Test
	void canonicalFormsNormalizeMidnightSecondsAndZones()
	{
		// Hour 24 rolls to midnight of the next day. Trailing fraction zeros are dropped and a
		// zero offset is written Z. PT36H splits into 1 day and 12 hours. A zero duration loses
		// its sign.
		assertEquals("2000-01-02T00:00:00", value(new XSDateTime(), "2000-01-01T24:00:00").canonicalize().toString());
		assertEquals("12:00:00.5Z", value(new XSTime(), "12:00:00.500+00:00").canonicalize().toString());
		assertEquals("-0044", value(new XSGYear(), "-0044").canonicalize().toString());
		assertEquals("P1DT12H", value(new XSDayTimeDuration(), "PT36H").canonicalize().toString());
		assertEquals("-P1Y2M", value(new XSYearMonthDuration(), "-P14M").canonicalize().toString());
		assertEquals("PT0S", value(new XSDuration(), "P0Y").canonicalize().toString());
		assertEquals("P0M", value(new XSYearMonthDuration(), "-P0Y").canonicalize().toString());
	}

	@Test
	void datesCompareByPointInTime() throws TLException
	{
		// 12:00 at -05:00 is 12 + 5 = 17:00 UTC, equal to 17:00Z. 23:00+01:00 is 22:00Z, before
		// 22:30Z. A dateTime and a date do not compare and throw.
		XSDateTime a = value(new XSDateTime(), "2002-10-10T12:00:00-05:00");
		assertEquals(0, a.compare(value(new XSDateTime(), "2002-10-10T17:00:00Z")));
		assertTrue(a.compare(value(new XSDateTime(), "2002-10-10T17:00:01Z")) < 0);
		assertTrue(value(new XSTime(), "23:00:00+01:00").compare(value(new XSTime(), "22:30:00Z")) < 0);
		assertThrows(TLException.class, () -> a.compare(value(new XSDate(), "2002-10-10")));
	}

	@Test
	void castsKeepFieldsAndZones() throws TLException
	{
		XSDateTime dateTime = value(new XSDateTime(), "2002-10-10T12:00:00-05:00");
		XSDate date = new XSDate();
		date.castFrom(dateTime);
		assertEquals("2002-10-10-05:00", date.toString());
		XSDateTime midnight = new XSDateTime();
		midnight.castFrom(date);
		assertEquals("2002-10-10T00:00:00-05:00", midnight.toString());
		XSGYearMonth yearMonth = new XSGYearMonth();
		yearMonth.castFrom(date);
		assertEquals("2002-10-05:00", yearMonth.toString());
		TLException e = assertThrows(TLException.class, () -> new XSDate().castFrom(value(new XSTime(), "10:00:00")));
		assertEquals("XPTY0004", e.getXQueryCode());
		XSDayTimeDuration dayTime = new XSDayTimeDuration();
		// Only the day and time parts survive the cast, so the year of P1Y2DT3H is dropped.
		dayTime.castFrom(value(new XSDuration(), "P1Y2DT3H"));
		assertEquals("P2DT3H", dayTime.toString());
	}

	@Test
	void timeZonesAdjustAndLayOutFields()
	{
		XSDateTime dateTime = value(new XSDateTime(), "2002-10-10T12:00:00-05:00");
		// 17:00 UTC read at +02:00 is 19:00. The empty duration after it strips the offset but
		// keeps the local 19:00.
		dateTime.adjustToTimezone(new XSDayTimeDuration("PT2H"));
		assertEquals("2002-10-10T19:00:00+02:00", dateTime.toString());
		dateTime.adjustToTimezone(new XSDayTimeDuration());
		assertEquals("2002-10-10T19:00:00", dateTime.toString());
		assertFalse(dateTime.hasExplicitTimeZone());
		assertTrue(new XSDayTimeDuration("-PT14H").isLegalTimeZone());
		assertFalse(new XSDayTimeDuration("PT14H1M").isLegalTimeZone());
		XSDate date = value(new XSDate(), "2002-10-10+01:00");
		assertEquals(10, date.get(6));
		assertEquals(6, date.get(7));
		assertEquals(60, date.getTimeZoneOffset());
	}

	@Test
	void durationsGiveTotalsAndParts() throws OverflowException, TLException
	{
		// The seconds total covers only the day-time part: 3*86400 + 4*3600 + 5*60 + 6.5 =
		// 273906.5, negated. The month total is 12 + 2 = 14.
		XSDuration duration = value(new XSDuration(), "-P1Y2M3DT4H5M6.5S");
		assertEquals(-14, duration.getTotalMonths());
		assertThrows(OverflowException.class, duration::getTotalSeconds);
		assertEquals("-273906.5", duration.getTotalSecondsDecimal().toPlainString());
		XSInteger part = new XSInteger();
		duration.getHours(part);
		assertEquals(-4, part.getIntegerValue());
		XSYearMonthDuration yearMonth = value(new XSYearMonthDuration(), "-P14M");
		// getHours gave -4 on a negative duration, but these parts of -P14M come out unsigned.
		assertEquals(1, yearMonth.getYears());
		assertEquals(2, yearMonth.getMonths());
		assertTrue(value(new XSDayTimeDuration(), "PT1H").compare(value(new XSDayTimeDuration(), "PT59M")) > 0);
		XSDayTimeDuration zone = new XSDayTimeDuration();
		zone.attachLong(-3600);
		assertEquals("-PT1H", zone.toString());
	}

	@Test
	void instantsAreMillisecondsSinceTheEpoch()
	{
		XSDateTime dateTime = new XSDateTime();
		// Milliseconds since the epoch, with an offset in minutes: instant 0 at 60 reads
		// 01:00+01:00, and one day later is 86400000.
		dateTime.attach(0L, 60);
		assertEquals("1970-01-01T01:00:00+01:00", dateTime.toString());
		assertEquals(0L, dateTime.getDateTime());
		assertEquals(86400000L, value(new XSDate(), "1970-01-02Z").getDate());
	}

	@Test
	void freeFormDatesAreParsed()
	{
		XSDateTime dateTime = new XSDateTime();
		// A free-form date without a zone comes out as Z, an RFC 822 offset is kept, and
		// unparseable text leaves the value empty.
		GeneralDateTimeFormat.parse(dateTime, "January 5, 2003");
		assertEquals("2003-01-05T00:00:00Z", dateTime.toString());
		GeneralDateTimeFormat.parseRFC822(dateTime, "Tue, 3 Jun 2008 11:05:30 +0200");
		assertEquals("2008-06-03T11:05:30+02:00", dateTime.toString());
		GeneralDateTimeFormat.parse(dateTime, "sometime");
		assertTrue(dateTime.isEmpty());
	}
}
