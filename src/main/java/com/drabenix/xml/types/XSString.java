package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

/**
 * xs:string, and through {@link #isValid(String)} and {@link #whitespace(String)} the types
 * derived from it. The value is the lexical form after the whitespace facet of the type.
 */
public class XSString extends XSAnyAtomicType
{
	protected String m_value;

	public XSString()
	{
	}

	public XSString(String value)
	{
		attach(value);
	}

	public XSString(CharArrayReference value)
	{
		attach(value);
	}

	public XSString(char[] array, int offset, int length)
	{
		attach(array, offset, length);
	}

	public int getTypeId()
	{
		return 48;
	}

	protected String whitespace(String lexical)
	{
		return lexical;
	}

	/**
	 * True when a whitespace-processed string is in the lexical space of the type.
	 */
	protected boolean isValid(String value)
	{
		return true;
	}

	/**
	 * Final, so subtypes vary only whitespace() and isValid(). The value is stored even when
	 * invalid, so canonical() returns it either way.
	 */
	protected final boolean parse(String lexical)
	{
		m_value = lexical;
		return isValid(lexical);
	}

	protected String canonical()
	{
		return m_value;
	}

	protected boolean isStringLike()
	{
		return true;
	}

	protected int compareValue(TypedValue other) throws com.drabenix.error.TLException
	{
		return compareStrings(this, other);
	}

	/**
	 * Compares a string-like value with a string-like value or an xs:anyURI by code points.
	 */
	static int compareStrings(TypedValue value, TypedValue other) throws com.drabenix.error.TLException
	{
		// xs:anyURI is not string-like but still compares with strings. Every other non-string
		// type is an error.
		if (!other.isStringLike() && !(other instanceof XSAnyURI))
			throw TypeException.notComparable(value.getTypeName(), other.getTypeName());
		return value.asString().compareTo(other.asString());
	}

	public boolean effectiveBooleanValue()
	{
		// The effective boolean value: an empty string is false, any other string is true.
		return m_length > 0;
	}
}
