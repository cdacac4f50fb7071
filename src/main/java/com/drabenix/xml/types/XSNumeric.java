package com.drabenix.xml.types;

import java.math.BigDecimal;

/**
 * The numeric types (decimal, integer, float, double). Besides the value, a numeric value
 * exposes the layout of its lexical form (sign, integer digits, fraction digits and exponent as
 * absolute indices into {@link #getArray()}, -1 where a part is absent), on which the lexical
 * arithmetic of the engine works.
 */
public abstract class XSNumeric extends XSAnyAtomicType
{
	public static final char[] ZERO = { '0' };
	public static final char[] ZERO_POINT_ZERO = { '0', '.', '0' };

	private boolean m_hasLayout;
	private int m_signOffset;
	private int m_integerOffset;
	private int m_integerLength;
	private int m_fractionalOffset;
	private int m_fractionalLength;
	private int m_exponentOffset;
	private int m_exponentLength;

	/**
	 * Returns the value as a double (NaN and the infinities included).
	 */
	public abstract double doubleValue();

	/**
	 * Returns the exact value, or null for NaN and the infinities.
	 */
	public abstract BigDecimal decimalValue();

	public void attach(char[] array, int offset, int length)
	{
		super.attach(array, offset, length);
		// The layout belongs to the previous lexical form and is recomputed on next use.
		m_hasLayout = false;
	}

	public void makeEmpty()
	{
		super.makeEmpty();
		m_hasLayout = false;
	}

	/**
	 * Sets the canonical zero of the type.
	 */
	public void assumeZero()
	{
		attach(ZERO, 0, 1);
	}

	/**
	 * Sets the negative zero (a zero for the types without one).
	 */
	public void assumeNegativeZero()
	{
		attach("-0");
	}

	/**
	 * Equal numbers of any numeric type and form (1 and 1e0, 0 and -0, 10000000 and 1.0E7) hash alike.
	 */
	public int hashCode()
	{
		// Adding 0.0 turns -0.0 into 0.0; Double.hashCode tells the two apart.
		return isEmpty() ? super.hashCode() : Double.hashCode(doubleValue() + 0.0);
	}

	public boolean isNaN()
	{
		return false;
	}

	public boolean isInfinity()
	{
		return isPositiveInfinity() || isNegativeInfinity();
	}

	public boolean isPositiveInfinity()
	{
		return false;
	}

	public boolean isNegativeInfinity()
	{
		return false;
	}

	public boolean isZero()
	{
		ensureParsed();
		// -0 counts as zero, as -0.0 == 0.
		return doubleValue() == 0;
	}

	/**
	 * True when the value is below zero (a negative zero is not).
	 */
	public boolean isNegative()
	{
		ensureParsed();
		return doubleValue() < 0;
	}

	/**
	 * True when the lexical form has no minus sign.
	 */
	public boolean getSign()
	{
		int sign = getSignOffset();
		// This reads the lexical form, so "-0" gives false although isNegative is false.
		return sign < 0 || m_array[sign] != '-';
	}

	public int getSignOffset()
	{
		layout();
		return m_signOffset;
	}

	public int getIntegerOffset()
	{
		layout();
		return m_integerOffset;
	}

	public int getIntegerLength()
	{
		layout();
		return m_integerLength;
	}

	public int getFractionalOffset()
	{
		layout();
		return m_fractionalOffset;
	}

	public int getFractionalLength()
	{
		layout();
		return m_fractionalLength;
	}

	/**
	 * The index of the exponent (its sign or first digit), just after the 'E'.
	 */
	public int getExponentOffset()
	{
		layout();
		return m_exponentOffset;
	}

	public int getExponentLength()
	{
		layout();
		return m_exponentLength;
	}

	/**
	 * Returns the value of the exponent of the lexical form, 0 without one.
	 */
	public int getExponent()
	{
		layout();
		if (m_exponentLength == 0)
			return 0;
		int start = m_exponentOffset;
		if (m_array[start] == '+')
			start++;
		return Integer.parseInt(new String(m_array, start, m_exponentOffset + m_exponentLength - start));
	}

	private void layout()
	{
		if (m_hasLayout)
			return;
		m_hasLayout = true;
		m_signOffset = m_integerOffset = m_fractionalOffset = m_exponentOffset = -1;
		m_integerLength = m_fractionalLength = m_exponentLength = 0;
		int i = m_offset;
		int end = m_offset + m_length;
		// Blanks at either end are skipped, so the offsets point at the digits within the
		// untrimmed array.
		while (i < end && Lexical.isBlank(m_array[i]))
			i++;
		while (end > i && Lexical.isBlank(m_array[end - 1]))
			end--;
		if (i < end && (m_array[i] == '-' || m_array[i] == '+'))
			m_signOffset = i++;
		int start = i;
		while (i < end && Character.isDigit(m_array[i]))
			i++;
		if (i > start)
		{
			m_integerOffset = start;
			m_integerLength = i - start;
		}
		if (i < end && m_array[i] == '.')
		{
			start = ++i;
			while (i < end && Character.isDigit(m_array[i]))
				i++;
			if (i > start)
			{
				m_fractionalOffset = start;
				m_fractionalLength = i - start;
			}
		}
		if (i < end && (m_array[i] == 'E' || m_array[i] == 'e'))
		{
			m_exponentOffset = i + 1;
			// Everything after the 'E' up to the trimmed end counts as exponent.
			m_exponentLength = end - i - 1;
		}
	}

	protected int compareValue(TypedValue other) throws com.drabenix.error.TLException
	{
		if (!(other instanceof XSNumeric))
			return super.compareValue(other);
		XSNumeric number = (XSNumeric) other;
		if (this instanceof XSDecimal && number instanceof XSDecimal)
			return decimalValue().compareTo(number.decimalValue());
		// With a float on one side and no double on the other, both are compared as floats; other
		// mixes as doubles.
		if (this instanceof XSFloat && !(number instanceof XSDouble) || number instanceof XSFloat && !(this instanceof XSDouble))
			return (float) doubleValue() == (float) number.doubleValue() ? 0 : Float.compare((float) doubleValue(), (float) number.doubleValue());
		return doubleValue() == number.doubleValue() ? 0 : Double.compare(doubleValue(), number.doubleValue());
	}

	protected boolean convert(TypedValue source) throws com.drabenix.error.TLException
	{
		if (source instanceof XSBoolean)
			return convertNumber(((XSBoolean) source).getBooleanValue() ? 1 : 0, BigDecimal.valueOf(((XSBoolean) source).getBooleanValue() ? 1 : 0));
		if (source instanceof XSNumeric)
			return convertNumber(((XSNumeric) source).doubleValue(), ((XSNumeric) source).decimalValue());
		return false;
	}

	/**
	 * Sets the value from a number given as a double and, where finite, exactly.
	 */
	protected abstract boolean convertNumber(double value, BigDecimal exact) throws com.drabenix.error.TLException;

	public boolean effectiveBooleanValue()
	{
		// Empty, invalid, NaN and zero values, -0 included, are false.
		return !isEmpty() && ensureParsed() && !isNaN() && !isZero();
	}

	/**
	 * The canonical form of a double or float by the rules of XQuery 1.0 (cast to xs:string):
	 * the decimal form from 1.0E-6 up to 1.0E6, otherwise mantissa and exponent.
	 */
	static String canonicalFloating(double value, String javaForm)
	{
		if (Double.isNaN(value))
			return "NaN";
		if (Double.isInfinite(value))
			return value > 0 ? "INF" : "-INF";
		// 1 / -0.0 is -Infinity, which tells the negative zero apart.
		if (value == 0)
			return 1 / value < 0 ? "-0" : "0";
		// javaForm is the shortest decimal of the double or float, so a float's digits are not
		// those of its widened double.
		BigDecimal exact = new BigDecimal(javaForm);
		double magnitude = Math.abs(value);
		if (magnitude >= 1e-6 && magnitude < 1e6)
			return canonicalDecimal(exact);
		String digits = exact.unscaledValue().abs().toString();
		// value = unscaled × 10^-scale, so the leading digit has exponent digits - 1 - scale:
		// 1.0E7 is unscaled 10, scale -6, so 2 - 1 + 6 = 7; 1.5E-7 gives 2 - 1 - 8 = -7.
		int exponent = digits.length() - 1 - exact.scale();
		digits = digits.replaceFirst("0+$", "");
		if (digits.isEmpty())
			digits = "0";
		StringBuilder b = new StringBuilder();
		if (value < 0)
			b.append('-');
		b.append(digits.charAt(0)).append('.');
		// A single digit still gets ".0": 1E7 prints as 1.0E7.
		b.append(digits.length() > 1 ? digits.substring(1) : "0");
		return b.append('E').append(exponent).toString();
	}

	/**
	 * The canonical form of a decimal by the rules of XQuery 1.0: no exponent, no trailing zeros,
	 * and no decimal point for an integral value.
	 */
	static String canonicalDecimal(BigDecimal value)
	{
		// Zero of any scale, such as 0.000, gives "0".
		if (value.signum() == 0)
			return "0";
		// e.g. 12.500 gives 12.5 and 1E+3 gives 1000.
		return value.stripTrailingZeros().toPlainString();
	}
}
