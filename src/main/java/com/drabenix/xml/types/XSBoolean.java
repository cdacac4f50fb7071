/*
 * Holds boolean values in m_value: parse accepts the four lexical forms, attach sets the value and
 * its canonical text together, and numeric sources cast to false only for zero or NaN. The TRUE,
 * FALSE and EMPTY constants are shared, so getBoolean, and and or return them instead of new
 * objects.
 */
package com.drabenix.xml.types;

/**
 * xs:boolean. The lexical forms are true, false, 1 and 0; the canonical ones true and false.
 */
public class XSBoolean extends XSAnyAtomicType
{
	/**
	 * Declared before TRUE and FALSE because static fields initialize in text order, and their
	 * constructor reads this array through attach.
	 */
	private static final char[] CANONICAL = "truefalse".toCharArray();

	public static final XSBoolean TRUE = new XSBoolean(true);
	public static final XSBoolean FALSE = new XSBoolean(false);
	public static final XSBoolean EMPTY = new XSBoolean();

	protected boolean m_value;

	public XSBoolean()
	{
	}

	private XSBoolean(boolean value)
	{
		attach(value);
	}

	public static XSBoolean getBoolean(boolean value)
	{
		return value ? TRUE : FALSE;
	}

	/**
	 * The shared constant of a boolean; EMPTY for null.
	 */
	public static XSBoolean getBoolean(Boolean value)
	{
		return value == null ? EMPTY : getBoolean(value.booleanValue());
	}

	public int getTypeId()
	{
		return 12;
	}

	protected boolean parse(String lexical)
	{
		if (lexical.equals("true") || lexical.equals("1"))
			m_value = true;
		else if (lexical.equals("false") || lexical.equals("0"))
			m_value = false;
		else
			return false;
		return true;
	}

	protected String canonical()
	{
		return m_value ? "true" : "false";
	}

	public void attach(boolean value)
	{
		// Slices the shared array: true is offset 0, length 4; false is offset 4, length 5. The
		// flags are set because the text is already canonical.
		attach(CANONICAL, value ? 0 : 4, value ? 4 : 5);
		m_isParsed = m_isValid = m_isCanonical = true;
		m_value = value;
	}

	/**
	 * Attach a boxed Java value (a Java method's result, ObjectArgumentConverter); null empties.
	 */
	public void attach(Boolean value)
	{
		if (value == null) makeEmpty(); else attach(value.booleanValue());
	}

	protected boolean convert(TypedValue source)
	{
		if (!(source instanceof XSNumeric))
			return false;
		XSNumeric number = (XSNumeric) source;
		attach(!number.isNaN() && !number.isZero());
		return true;
	}

	protected int compareValue(TypedValue other) throws com.drabenix.error.TLException
	{
		if (!(other instanceof XSBoolean))
			return super.compareValue(other);
		return Boolean.compare(m_value, ((XSBoolean) other).m_value);
	}

	public boolean getBooleanValue()
	{
		// An empty or unparsable value reads as false.
		return ensureParsed() && m_value;
	}

	public boolean effectiveBooleanValue()
	{
		return getBooleanValue();
	}

	public XSBoolean and(XSBoolean other)
	{
		// When this value is false, the other operand is not read.
		return getBoolean(getBooleanValue() && other.getBooleanValue());
	}

	public XSBoolean or(XSBoolean other)
	{
		return getBoolean(getBooleanValue() || other.getBooleanValue());
	}
}
