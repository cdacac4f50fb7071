/*
 * Holds exact decimals in m_decimal: parse checks the lexical pattern and then builds the
 * BigDecimal, while attach and number casts store a given BigDecimal with its canonical text. The
 * int and long accessors truncate and clamp instead of failing.
 */
package com.drabenix.xml.types;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * xs:decimal: an exact decimal number, held as a BigDecimal.
 */
public class XSDecimal extends XSNumeric
{
	/**
	 * An optional sign and digits with an optional point, and no exponent: "1.", ".5" and "-3"
	 * match, while "1e3" and "." do not.
	 */
	private static final Pattern LEXICAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

	protected BigDecimal m_decimal;

	public XSDecimal()
	{
	}

	public XSDecimal(char[] array, int offset, int length)
	{
		attach(array, offset, length);
	}

	public int getTypeId()
	{
		return 17;
	}

	protected boolean parse(String lexical)
	{
		if (!LEXICAL.matcher(lexical).matches())
			return false;
		m_decimal = new BigDecimal(lexical.startsWith("+") ? lexical.substring(1) : lexical);
		return true;
	}

	protected String canonical()
	{
		return canonicalDecimal(m_decimal);
	}

	protected boolean convertNumber(double value, BigDecimal exact) throws com.drabenix.error.TLException
	{
		// A null exact value means the number has no finite decimal form; the error names it by
		// its floating canonical text.
		if (exact == null)
			throw TypeException.invalidValue(XSNumeric.canonicalFloating(value, Double.toString(value)), getTypeName());
		attachCanonical(canonicalDecimal(exact));
		m_decimal = exact;
		return true;
	}

	public void attach(BigDecimal value)
	{
		if (value == null)
		{
			makeEmpty();
			return;
		}
		attachCanonical(canonicalDecimal(value));
		m_decimal = value;
	}

	public BigDecimal getDecimal()
	{
		ensureParsed();
		return m_decimal;
	}

	public BigDecimal decimalValue()
	{
		return getDecimal();
	}

	public double doubleValue()
	{
		return ensureParsed() ? m_decimal.doubleValue() : Double.NaN;
	}

	public boolean isZero()
	{
		return ensureParsed() && m_decimal.signum() == 0;
	}

	public boolean isNegative()
	{
		return ensureParsed() && m_decimal.signum() < 0;
	}

	/**
	 * The value truncated to an int; values beyond the int range give the nearest bound.
	 */
	public int getIntegerValue()
	{
		long value = getLongValue();
		// 3000000000 exceeds Integer.MAX_VALUE and so returns it rather than wrapping to a
		// negative int.
		return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : value < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) value;
	}

	/**
	 * The value truncated to a long; values beyond the long range give the nearest bound.
	 */
	public long getLongValue()
	{
		// Empty or invalid values give 0.
		if (!ensureParsed())
			return 0;
		BigDecimal value = m_decimal;
		if (value.compareTo(LONG_MAX) > 0)
			return Long.MAX_VALUE;
		if (value.compareTo(LONG_MIN) < 0)
			return Long.MIN_VALUE;
		// Within range, longValue drops the fraction: -2.7 gives -2, while 1E20 was already
		// clamped to Long.MAX_VALUE above.
		return value.longValue();
	}

	private static final BigDecimal LONG_MAX = BigDecimal.valueOf(Long.MAX_VALUE);
	private static final BigDecimal LONG_MIN = BigDecimal.valueOf(Long.MIN_VALUE);
}
