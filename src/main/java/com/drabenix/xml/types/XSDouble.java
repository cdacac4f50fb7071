package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

import java.math.BigDecimal;

/**
 * xs:double: an IEEE 754 double precision number.
 */
public class XSDouble extends XSNumeric
{
	public static final char[] ZERO_POINT_ZERO_E_ZERO = "0.0E0".toCharArray();
	public static final XSDouble NAN = new XSDouble("NaN");
	public static final XSDouble POSITIVE_INFINITY = new XSDouble("INF");
	public static final XSDouble NEGATIVE_INFINITY = new XSDouble("-INF");
	public static final XSDouble PLUS_ZERO = new XSDouble("0");
	public static final XSDouble MINUS_ZERO = new XSDouble("-0");

	protected double m_value;

	public XSDouble()
	{
	}

	public XSDouble(String value)
	{
		attach(value);
	}

	public XSDouble(char[] value)
	{
		attach(value, 0, value.length);
	}

	public XSDouble(double value)
	{
		attach(value);
	}

	public int getTypeId()
	{
		return 18;
	}

	/**
	 * Parses through parseFloating, so double and float accept the same lexical forms; m_value
	 * changes only on success.
	 */
	protected boolean parse(String lexical)
	{
		Double value = parseFloating(lexical);
		if (value == null)
			return false;
		m_value = value;
		return true;
	}

	/**
	 * Parses the lexical form of a double or float; null when it is not legal.
	 */
	static Double parseFloating(String lexical)
	{
		// Only the exact spellings NaN, INF and -INF are special; "+INF", "inf" and "Infinity"
		// fail the pattern and give null.
		switch (lexical)
		{
		case "NaN":
			return Double.NaN;
		case "INF":
			return Double.POSITIVE_INFINITY;
		case "-INF":
			return Double.NEGATIVE_INFINITY;
		default:
			// The pattern keeps out forms Double.parseDouble would take, such as "Infinity",
			// "0x1p3" or "1d"; it admits "1." and ".5" but not "." or "1e".
			if (!FLOATING.matcher(lexical).matches())
				return null;
			return Double.parseDouble(lexical);
		}
	}

	static final java.util.regex.Pattern FLOATING = java.util.regex.Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

	protected String canonical()
	{
		return canonicalFloating(m_value, Double.toString(m_value));
	}

	protected boolean convertNumber(double value, BigDecimal exact)
	{
		attach(value);
		return true;
	}

	public void attach(double value)
	{
		attachCanonical(canonicalFloating(value, Double.toString(value)));
		m_value = value;
	}

	/**
	 * Attach a boxed Java value (a Java method's result, ObjectArgumentConverter); null empties.
	 */
	public void attach(Double value)
	{
		if (value == null) makeEmpty(); else attach(value.doubleValue());
	}

	/**
	 * Attaches a value together with a lexical form the caller knows to denote it.
	 */
	public void attach(double value, CharArrayReference lexical)
	{
		// The form is marked parsed and valid unchecked, so it must denote value, or asString and
		// getDoubleValue disagree.
		attach(lexical);
		m_isParsed = m_isValid = true;
		m_value = value;
	}

	public double getDoubleValue()
	{
		return ensureParsed() ? m_value : Double.NaN;
	}

	public double doubleValue()
	{
		return getDoubleValue();
	}

	public BigDecimal decimalValue()
	{
		double value = getDoubleValue();
		// Double.toString gives the shortest decimal that reads back to the same double, so 0.1
		// yields 0.1, not its binary expansion.
		return Double.isNaN(value) || Double.isInfinite(value) ? null : new BigDecimal(Double.toString(value));
	}

	/**
	 * The value rounded to the nearest int (halves upwards), within half the int range so that a
	 * start plus a length does not overflow; NaN gives the lower bound, which no number gives
	 * (subsequence selects nothing).
	 */
	public int getRoundedValue()
	{
		double v = getDoubleValue();
		// e.g. 2.5 gives 3, -2.5 gives -2, 1e300 and INF give 1073741823, NaN gives -1073741824.
		return Double.isNaN(v) ? Integer.MIN_VALUE / 2 : (int) Math.max(Integer.MIN_VALUE / 2 + 1, Math.min(Integer.MAX_VALUE / 2, Math.round(v)));
	}

	public boolean isNaN()
	{
		return Double.isNaN(getDoubleValue());
	}

	public boolean isPositiveInfinity()
	{
		return getDoubleValue() == Double.POSITIVE_INFINITY;
	}

	public boolean isNegativeInfinity()
	{
		return getDoubleValue() == Double.NEGATIVE_INFINITY;
	}
}
