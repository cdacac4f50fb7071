/*
 * Parses, canonicalises, compares and splits xs:duration values held as a minus flag plus two
 * non-negative magnitudes: total months and total seconds. Both parse and attachValue fill these
 * fields and consult hasMonths and hasSeconds, so a subclass overriding those rejects or drops the
 * other part. Readers call ensureParsed before using the fields. canonical rebuilds the text from
 * the fields, so P1Y14M and P2Y2M give the same string.
 */
package com.drabenix.xml.types;

import com.drabenix.error.TLException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * xs:duration: a sign, a number of months and a number of seconds (with a fraction). Its
 * subtypes restrict the value to months (yearMonthDuration) or seconds (dayTimeDuration).
 */
public class XSDuration extends AbstractParsedType
{
	/**
	 * Groups: 1 sign, 2 years, 3 months, 4 days, 5 hours, 6 minutes, 7 seconds with an optional
	 * fraction. As every part is optional, the pattern also matches P, PT and P1YT.
	 */
	private static final Pattern LEXICAL = Pattern.compile(
		"(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d*)?|\\.\\d+)S)?)?");
	private static final BigInteger TWELVE = BigInteger.valueOf(12);
	private static final BigDecimal SIXTY = BigDecimal.valueOf(60);
	private static final BigDecimal HOUR = BigDecimal.valueOf(3600);
	private static final BigDecimal DAY = BigDecimal.valueOf(86400);

	protected boolean m_negative;
	protected BigInteger m_months = BigInteger.ZERO;
	protected BigDecimal m_seconds = BigDecimal.ZERO;

	public XSDuration()
	{
	}

	public int getTypeId()
	{
		return 19;
	}

	/** True when the type has the year and month parts. */
	protected boolean hasMonths()
	{
		return true;
	}

	/** True when the type has the day and time parts. */
	protected boolean hasSeconds()
	{
		return true;
	}

	protected boolean parse(String lexical)
	{
		Matcher m = LEXICAL.matcher(lexical);
		// The endsWith checks reject those forms: no part at all, or a T with nothing after it.
		if (!m.matches() || lexical.endsWith("T") || lexical.endsWith("P"))
			return false;
		boolean months = m.group(2) != null || m.group(3) != null;
		boolean seconds = m.group(4) != null || m.group(5) != null || m.group(6) != null || m.group(7) != null;
		// A part the type lacks makes the text invalid rather than being ignored.
		if ((months && !hasMonths()) || (seconds && !hasSeconds()))
			return false;
		// P1Y14M gives 1*12 + 14 = 26 months.
		m_months = number(m.group(2)).multiply(TWELVE).add(number(m.group(3)));
		// PT1H30M gives 3600 + 30*60 = 5400 seconds; a day counts as 86400 seconds.
		m_seconds = new BigDecimal(number(m.group(4))).multiply(DAY)
			.add(new BigDecimal(number(m.group(5))).multiply(HOUR))
			.add(new BigDecimal(number(m.group(6))).multiply(SIXTY))
			.add(m.group(7) == null ? BigDecimal.ZERO : new BigDecimal(m.group(7)));
		// The sign is kept only on a nonzero value, so -PT0S parses as a plain zero.
		m_negative = m.group(1) != null && (m_months.signum() != 0 || m_seconds.signum() != 0);
		return true;
	}

	private static BigInteger number(String digits)
	{
		return digits == null ? BigInteger.ZERO : new BigInteger(digits);
	}

	protected String canonical()
	{
		StringBuilder b = new StringBuilder();
		if (m_negative)
			b.append('-');
		b.append('P');
		// Each unit is written only when nonzero: 14 months and 93784.5 seconds give
		// P1Y2M1DT2H3M4.5S, since 93784.5 = 86400 + 2*3600 + 3*60 + 4.5.
		BigInteger[] ym = m_months.divideAndRemainder(TWELVE);
		if (ym[0].signum() != 0)
			b.append(ym[0]).append('Y');
		if (ym[1].signum() != 0)
			b.append(ym[1]).append('M');
		BigDecimal[] days = m_seconds.divideAndRemainder(DAY);
		if (days[0].signum() != 0)
			b.append(days[0].toBigInteger()).append('D');
		BigDecimal[] hours = days[1].divideAndRemainder(HOUR);
		BigDecimal[] minutes = hours[1].divideAndRemainder(SIXTY);
		// T is written only when something below a day remains, so whole days carry no time part.
		if (days[1].signum() != 0)
		{
			b.append('T');
			if (hours[0].signum() != 0)
				b.append(hours[0].toBigInteger()).append('H');
			if (minutes[0].signum() != 0)
				b.append(minutes[0].toBigInteger()).append('M');
			if (minutes[1].signum() != 0)
				b.append(XSNumeric.canonicalDecimal(minutes[1])).append('S');
		}
		// Nothing after the P means the value is zero, written PT0S, or P0M for a type without
		// seconds.
		if (b.length() == (m_negative ? 2 : 1))
			b.append(hasSeconds() ? "T0S" : "0M");
		return b.toString();
	}

	/**
	 * Sets the value from its parts (the magnitudes) and sign, in canonical form.
	 */
	protected final void attachValue(boolean negative, BigInteger months, BigDecimal seconds)
	{
		// Parts the type lacks are dropped, so P1Y3D attached to a type without seconds keeps only
		// P1Y; the sign is cleared again when nothing is left.
		m_months = hasMonths() ? months : BigInteger.ZERO;
		m_seconds = hasSeconds() ? seconds : BigDecimal.ZERO;
		m_negative = negative && (m_months.signum() != 0 || m_seconds.signum() != 0);
		attachCanonical(canonical());
	}

	protected boolean convert(TypedValue source)
	{
		if (!(source instanceof XSDuration))
			return false;
		XSDuration duration = (XSDuration) source;
		// Any duration subtype is accepted here; attachValue does the restricting.
		attachValue(duration.m_negative, duration.m_months, duration.m_seconds);
		return true;
	}

	protected int compareValue(TypedValue other) throws TLException
	{
		if (!(other instanceof XSDuration))
			return super.compareValue(other);
		XSDuration duration = (XSDuration) other;
		// Signed total months decide first and signed seconds break ties, so P1M is greater than
		// P40D because 1 month beats 0.
		int c = getTotalMonthsDecimal().compareTo(duration.getTotalMonthsDecimal());
		return c != 0 ? c : getTotalSecondsDecimal().compareTo(duration.getTotalSecondsDecimal());
	}

	/**
	 * Sets the duration zero.
	 */
	public void makeZero()
	{
		attachValue(false, BigInteger.ZERO, BigDecimal.ZERO);
	}

	public boolean isZero()
	{
		ensureParsed();
		return m_months.signum() == 0 && m_seconds.signum() == 0;
	}

	public boolean isNegative()
	{
		ensureParsed();
		return m_negative;
	}

	private int signed(long magnitude)
	{
		// Negates for a negative duration, then narrows to int.
		return (int) (m_negative ? -magnitude : magnitude);
	}

	private BigDecimal[] splitSeconds()
	{
		ensureParsed();
		// The same day, hour, minute and second split as canonical; the last element keeps any
		// fraction.
		BigDecimal[] days = m_seconds.divideAndRemainder(DAY);
		BigDecimal[] hours = days[1].divideAndRemainder(HOUR);
		BigDecimal[] minutes = hours[1].divideAndRemainder(SIXTY);
		return new BigDecimal[] { days[0], hours[0], minutes[0], minutes[1] };
	}

	/** Sets the years part (negative for a negative duration). */
	public void getYears(XSInteger result)
	{
		ensureParsed();
		// For 26 months this gives 2, and getMonths gives the remainder 2.
		result.attachLong(signed(m_months.divide(TWELVE).longValue()));
	}

	/** Sets the months part, 0 to 11 (negative for a negative duration). */
	public void getMonths(XSInteger result)
	{
		ensureParsed();
		result.attachLong(signed(m_months.remainder(TWELVE).longValue()));
	}

	public void getDays(XSInteger result)
	{
		result.attachLong(signed(splitSeconds()[0].longValue()));
	}

	public void getHours(XSInteger result)
	{
		result.attachLong(signed(splitSeconds()[1].longValue()));
	}

	public void getMinutes(XSInteger result)
	{
		result.attachLong(signed(splitSeconds()[2].longValue()));
	}

	public void getSeconds(XSDecimal result)
	{
		BigDecimal seconds = splitSeconds()[3];
		result.attach(m_negative ? seconds.negate() : seconds);
	}

	/**
	 * The signed number of months; an OverflowException beyond the long range.
	 */
	public long getTotalMonths() throws OverflowException
	{
		ensureParsed();
		// A magnitude wider than 62 bits throws instead of returning.
		if (m_months.bitLength() > 62)
			throw new OverflowException(toString());
		return m_negative ? -m_months.longValue() : m_months.longValue();
	}

	public BigDecimal getTotalMonthsDecimal()
	{
		ensureParsed();
		BigDecimal months = new BigDecimal(m_months);
		return m_negative ? months.negate() : months;
	}

	/**
	 * The signed number of whole seconds; an OverflowException when the seconds have a fraction
	 * or go beyond the long range.
	 */
	public long getTotalSeconds() throws OverflowException
	{
		ensureParsed();
		// Stripping zeros lets 5.000 seconds count as whole, while 5.5 throws.
		BigDecimal seconds = m_seconds.stripTrailingZeros();
		if (seconds.scale() > 0 || seconds.toBigInteger().bitLength() > 62)
			throw new OverflowException(toString());
		return m_negative ? -seconds.longValue() : seconds.longValue();
	}

	public BigDecimal getTotalSecondsDecimal()
	{
		ensureParsed();
		return m_negative ? m_seconds.negate() : m_seconds;
	}

}
