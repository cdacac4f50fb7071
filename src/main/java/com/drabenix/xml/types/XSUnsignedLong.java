/*
 * Narrows the non-negative integer type it extends to 64 bits by overriding both bound getters.
 */
package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:unsignedLong: an integer from 0 to 2^64-1.
 */
public class XSUnsignedLong extends XSNonNegativeInteger
{
	private static final BigInteger MINIMUM = BigInteger.ZERO;
	/**
	 * Built from a string because 2^64-1 exceeds Long.MAX_VALUE, so no long literal can hold it.
	 */
	private static final BigInteger MAXIMUM = new BigInteger("18446744073709551615");

	public int getTypeId()
	{
		return 53;
	}

	protected BigInteger getMinimum()
	{
		return MINIMUM;
	}

	protected BigInteger getMaximum()
	{
		return MAXIMUM;
	}
}
