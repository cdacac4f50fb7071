/*
 * Holds an xs:float as a Java float. The text is checked through XSDouble.parseFloating and
 * written back in XQuery canonical form by canonicalFloating. Values come from text, from another
 * number through convertNumber, or from Java floats through the attach overloads. Getters go
 * through getFloatValue, which parses on demand and yields NaN for invalid text.
 */
package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

import java.math.BigDecimal;

/**
 * xs:float: an IEEE 754 single precision number.
 */
public class XSFloat extends XSNumeric
{
	public static final XSFloat POSITIVE_INFINITY = new XSFloat("INF");
	public static final XSFloat NEGATIVE_INFINITY = new XSFloat("-INF");
	public static final XSFloat PLUS_ZERO = new XSFloat("0");
	public static final XSFloat MINUS_ZERO = new XSFloat("-0");

	protected float m_value;

	public XSFloat()
	{
	}

	public XSFloat(CharArrayReference value)
	{
		attach(value);
	}

	private XSFloat(String value)
	{
		attach(value);
	}

	public int getTypeId()
	{
		return 22;
	}

	protected boolean parse(String lexical)
	{
		Double value = XSDouble.parseFloating(lexical);
		if (value == null)
			return false;
		// Finite values are read straight from the text as a float, rounding once rather than to
		// double and then to float.
		m_value = value.isNaN() || value.isInfinite() ? value.floatValue() : Float.parseFloat(lexical);
		return true;
	}

	protected String canonical()
	{
		return canonicalFloating(m_value, Float.toString(m_value));
	}

	protected boolean convertNumber(double value, BigDecimal exact)
	{
		attach((float) value);
		return true;
	}

	public void attach(float value)
	{
		attachCanonical(canonicalFloating(value, Float.toString(value)));
		m_value = value;
	}

	/**
	 * Attach a boxed Java value (a Java method's result, ObjectArgumentConverter); null empties.
	 */
	public void attach(Float value)
	{
		if (value == null) makeEmpty(); else attach(value.floatValue());
	}

	/**
	 * Attaches a value together with a lexical form the caller knows to denote it.
	 */
	public void attach(float value, CharArrayReference lexical)
	{
		attach(lexical);
		// The value is marked parsed and valid, so the given float is used as is; the caller must
		// make it agree with the text.
		m_isParsed = m_isValid = true;
		m_value = value;
	}

	public float getFloatValue()
	{
		return ensureParsed() ? m_value : Float.NaN;
	}

	public double doubleValue()
	{
		return getFloatValue();
	}

	public BigDecimal decimalValue()
	{
		float value = getFloatValue();
		// Built from Float.toString, so 0.1f yields 0.1 rather than its longer exact binary value.
		return Float.isNaN(value) || Float.isInfinite(value) ? null : new BigDecimal(Float.toString(value));
	}

	/**
	 * The value rounded to the nearest int (halves upwards), as XSDouble.getRoundedValue bounds it.
	 */
	public int getRoundedValue()
	{
		return new XSDouble(getFloatValue()).getRoundedValue();
	}

	public boolean isNaN()
	{
		return Float.isNaN(getFloatValue());
	}

	public boolean isPositiveInfinity()
	{
		return getFloatValue() == Float.POSITIVE_INFINITY;
	}

	public boolean isNegativeInfinity()
	{
		return getFloatValue() == Float.NEGATIVE_INFINITY;
	}
}
