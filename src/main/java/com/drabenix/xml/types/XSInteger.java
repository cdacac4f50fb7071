package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * xs:integer and, through the range of its subclasses, the integer types derived from it.
 */
public class XSInteger extends XSDecimal
{
	private static final Pattern LEXICAL = Pattern.compile("[+-]?\\d+");

	public XSInteger()
	{
	}

	public XSInteger(int value)
	{
		attachLong(value);
	}

	public XSInteger(CharArrayReference value)
	{
		attach(value);
	}

	public XSInteger(char[] array, int offset, int length)
	{
		attach(array, offset, length);
	}

	public int getTypeId()
	{
		return 33;
	}

	/**
	 * The smallest value of the type, or null without a lower bound.
	 */
	protected BigInteger getMinimum()
	{
		return null;
	}

	/**
	 * The largest value of the type, or null without an upper bound.
	 */
	protected BigInteger getMaximum()
	{
		return null;
	}

	protected boolean parse(String lexical)
	{
		// Fractions ("1.0"), exponents and a lone sign are rejected; leading zeros vanish in the
		// value: "+007" is 7.
		if (!LEXICAL.matcher(lexical).matches())
			return false;
		m_decimal = new BigDecimal(new BigInteger(lexical.startsWith("+") ? lexical.substring(1) : lexical));
		return true;
	}

	protected boolean facetsHold()
	{
		// A null bound means no limit on that side; both bounds are inclusive.
		BigInteger value = getInteger();
		BigInteger min = getMinimum();
		BigInteger max = getMaximum();
		return (min == null || value.compareTo(min) >= 0) && (max == null || value.compareTo(max) <= 0);
	}

	public boolean validate()
	{
		// Range facets are checked only after the lexical checks pass.
		return super.validate() && facetsHold();
	}

	protected boolean convertNumber(double value, BigDecimal exact) throws com.drabenix.error.TLException
	{
		// NaN and the infinities have no exact value and cannot become integers.
		if (exact == null)
			throw TypeException.invalidValue(XSNumeric.canonicalFloating(value, Double.toString(value)), getTypeName());
		// Rounding DOWN truncates toward zero: 2.7 gives 2, -2.7 gives -2. The range is left to
		// validate.
		attach(exact.setScale(0, RoundingMode.DOWN).toBigInteger());
		return true;
	}

	public void attachInteger(int value) throws com.drabenix.error.TLException
	{
		attachLong(value);
	}

	public void attachLong(long value)
	{
		// Long.toString already is the canonical integer form: no plus sign, no leading zeros.
		attachCanonical(Long.toString(value));
		m_decimal = BigDecimal.valueOf(value);
	}

	public void attach(long value)
	{
		attachLong(value);
	}

	/** A Java method's int, short or byte result (PrimitiveArgumentConverter calls these by descriptor). */
	public void attach(int value)
	{
		attachLong(value);
	}

	public void attach(short value)
	{
		attachLong(value);
	}

	public void attach(byte value)
	{
		attachLong(value);
	}

	public void attach(BigInteger value)
	{
		if (value == null)
		{
			makeEmpty();
			return;
		}
		attachCanonical(value.toString());
		m_decimal = new BigDecimal(value);
	}

	/**
	 * Attach a boxed Java value (a Java method's result, ObjectArgumentConverter); null empties.
	 */
	public void attach(Long value)
	{
		if (value == null) makeEmpty(); else attach(value.longValue());
	}

	public void attach(Integer value)
	{
		if (value == null) makeEmpty(); else attach(value.longValue());
	}

	public void attach(Short value)
	{
		if (value == null) makeEmpty(); else attach(value.longValue());
	}

	public void attach(Byte value)
	{
		if (value == null) makeEmpty(); else attach(value.longValue());
	}

	public BigInteger getInteger()
	{
		// An invalid value reads as zero, so increment on it gives one.
		return ensureParsed() ? m_decimal.toBigInteger() : BigInteger.ZERO;
	}

	/**
	 * Adds one to the value.
	 */
	public void increment()
	{
		attach(getInteger().add(BigInteger.ONE));
	}

	static BigInteger bound(long value)
	{
		return BigInteger.valueOf(value);
	}
}
