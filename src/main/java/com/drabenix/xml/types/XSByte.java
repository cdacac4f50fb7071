/*
 * Narrows the inherited integer type to -128..127 by returning its own bounds from getMinimum and
 * getMaximum; getByte then casts the int value.
 */
package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:byte: an 8-bit integer.
 */
public class XSByte extends XSShort
{
	private static final BigInteger MINIMUM = bound(Byte.MIN_VALUE);
	private static final BigInteger MAXIMUM = bound(Byte.MAX_VALUE);

	public int getTypeId()
	{
		return 13;
	}

	protected BigInteger getMinimum()
	{
		return MINIMUM;
	}

	protected BigInteger getMaximum()
	{
		return MAXIMUM;
	}

	public byte getByte()
	{
		return (byte) getIntegerValue();
	}
}
