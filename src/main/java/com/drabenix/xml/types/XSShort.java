/*
 * Narrows the inherited integer type to the 16-bit range by overriding both bound getters, and
 * adds a short accessor.
 */
package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:short: a 16-bit integer.
 */
public class XSShort extends XSInt
{
	private static final BigInteger MINIMUM = bound(Short.MIN_VALUE);
	private static final BigInteger MAXIMUM = bound(Short.MAX_VALUE);

	public int getTypeId()
	{
		return 47;
	}

	protected BigInteger getMinimum()
	{
		return MINIMUM;
	}

	protected BigInteger getMaximum()
	{
		return MAXIMUM;
	}

	public short getShortValue()
	{
		// The cast keeps only the low 16 bits; 40000 would become -25536.
		return (short) getIntegerValue();
	}
}
