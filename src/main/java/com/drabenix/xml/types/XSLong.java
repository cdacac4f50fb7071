/*
 * xs:long bounds XSInteger values by Long.MIN_VALUE and Long.MAX_VALUE, which facetsHold checks.
 * XSInt narrows these bounds by overriding getMinimum and getMaximum.
 */
package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:long: a 64-bit integer.
 */
public class XSLong extends XSInteger
{
	private static final BigInteger MINIMUM = bound(Long.MIN_VALUE);
	private static final BigInteger MAXIMUM = bound(Long.MAX_VALUE);

	public int getTypeId()
	{
		return 35;
	}

	protected BigInteger getMinimum()
	{
		return MINIMUM;
	}

	protected BigInteger getMaximum()
	{
		return MAXIMUM;
	}

	public XSLong()
	{
	}

	public XSLong(com.drabenix.util.CharArrayReference value)
	{
		attach(value);
	}
}
