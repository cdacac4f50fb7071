package com.drabenix.xml.types;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses dates and times written in common free forms (as in document headers and mail) into
 * dateTimes. A text that fits no form leaves the result empty.
 */
public final class GeneralDateTimeFormat
{
	/**
	 * Forms of a full date and time with a zone. RFC 1123's own form reads a two-digit year as it
	 * is, so it follows the two-digit forms.
	 */
	private static final DateTimeFormatter[] DATE_TIMES = {
		DateTimeFormatter.ISO_OFFSET_DATE_TIME,
		twoDigitYear("Z"),
		english("[EEE, ]d MMM yyyy HH:mm[:ss] z"),
		twoDigitYear("z"),
		DateTimeFormatter.RFC_1123_DATE_TIME.withResolverStyle(ResolverStyle.STRICT),
		english("EEE MMM d HH:mm:ss z yyyy"),
	};

	/** Forms of a date (taken at midnight, UTC). */
	private static final DateTimeFormatter[] DATES = {
		DateTimeFormatter.ISO_LOCAL_DATE,
		english("MMMM d, yyyy"),
		english("MMM d, yyyy"),
		english("d MMMM yyyy"),
		english("d MMM yyyy"),
		english("MM/dd/yyyy"),
		english("dd.MM.yyyy"),
	};

	/** Forms of a month (taken on its first day). */
	private static final DateTimeFormatter[] MONTHS = {
		english("MMMM, yyyy"),
		english("MMMM yyyy"),
		english("MMM yyyy"),
		english("yyyy-MM"),
	};

	/** RFC 822's US zones, each a fixed offset (EST is -05:00 in July too), not their regions' rules. */
	private static final Pattern US_ZONE = Pattern.compile("\\b([ECMP])([SD])T\\b", Pattern.CASE_INSENSITIVE);

	private GeneralDateTimeFormat()
	{
	}

	private static DateTimeFormatter english(String pattern)
	{
		// With the STRICT resolver, yyyy is the year of the era and does not resolve to a year
		// without an era; defaulting the era to 1 (AD) lets it resolve.
		return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern)
			.parseDefaulting(ChronoField.ERA, 1).toFormatter(Locale.ENGLISH).withResolverStyle(ResolverStyle.STRICT);
	}

	/**
	 * The RFC 822 form with a two-digit year, read as a year from 1950 to 2049.
	 */
	private static DateTimeFormatter twoDigitYear(String zone)
	{
		// The base year 1950 maps "50" to 1950 and "49" to 2049.
		return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("[EEE, ]d MMM ")
			.appendValueReduced(ChronoField.YEAR_OF_ERA, 2, 2, LocalDate.of(1950, 1, 1))
			.appendPattern(" HH:mm[:ss] " + zone).parseDefaulting(ChronoField.ERA, 1).toFormatter(Locale.ENGLISH)
			.withResolverStyle(ResolverStyle.STRICT);
	}

	/**
	 * Parses a date or dateTime in any of the known forms.
	 */
	public static void parse(XSDateTime result, CharSequence text)
	{
		String s = Lexical.collapse(text.toString());
		result.attach(s);
		// A text already in the lexical form of the type is kept as is, before any free form is
		// tried.
		if (result.validate())
			return;
		// Full date and time forms come before dates, and dates before months; the first form that
		// parses wins.
		if (parseDateTime(result, s, DATE_TIMES))
			return;
		for (DateTimeFormatter format : DATES)
		{
			try
			{
				attach(result, LocalDate.parse(s, format));
				return;
			}
			catch (DateTimeParseException e)
			{
				// next form
			}
		}
		for (DateTimeFormatter format : MONTHS)
		{
			try
			{
				attach(result, YearMonth.parse(s, format).atDay(1));
				return;
			}
			catch (DateTimeParseException e)
			{
				// next form
			}
		}
		// No form fits, so the result is left empty.
		result.makeEmpty();
	}

	/**
	 * Parses a dateTime in the form of RFC 822 (and RFC 1123).
	 */
	public static void parseRFC822(XSDateTime result, CharSequence text)
	{
		// Only the date and time forms are tried: no lexical form, date or month.
		if (!parseDateTime(result, Lexical.collapse(text.toString()), DATE_TIMES))
			result.makeEmpty();
	}

	private static boolean parseDateTime(XSDateTime result, String s, DateTimeFormatter[] formats)
	{
		Matcher zone = US_ZONE.matcher(s);
		// Only the first US zone is rewritten as a GMT offset; the letter's place in "ECMP" plus 5
		// for standard or 4 for daylight time gives the hours. PDT gives 3 + 4 = 7, so
		// "GMT-07:00", and EST gives 0 + 5, so "GMT-05:00". The sum is at most 8, so one digit
		// after "GMT-0" always fits.
		if (zone.find())
			s = s.substring(0, zone.start()) + "GMT-0" + ("ECMP".indexOf(Character.toUpperCase(zone.group(1).charAt(0)))
				+ (zone.group(2).equalsIgnoreCase("S") ? 5 : 4)) + ":00" + s.substring(zone.end());
		for (DateTimeFormatter format : formats)
		{
			try
			{
				OffsetDateTime time = ZonedDateTime.parse(s, format).toOffsetDateTime();
				// The offset is passed in minutes: -05:00 is -18000 seconds, so -300.
				result.attach(time.toInstant().toEpochMilli(), time.getOffset().getTotalSeconds() / 60);
				return true;
			}
			catch (DateTimeParseException e)
			{
				// next form
			}
		}
		return false;
	}

	private static void attach(XSDateTime result, LocalDate date)
	{
		// A date alone is taken at midnight UTC, with an offset of 0.
		result.attach(date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), 0);
	}
}
