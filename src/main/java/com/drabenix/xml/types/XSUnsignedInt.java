/*
 * Narrows the unsigned-long type it extends to 32 bits by overriding both bound getters.
 */
package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:unsignedInt: an integer from 0 to 2^32-1.
 */
public class XSUnsignedInt extends XSUnsignedLong
{
	private static final BigInteger MINIMUM = BigInteger.ZERO;
	/**
	 * A long literal is needed because 4294967295 exceeds the int range.
	 */
	private static final BigInteger MAXIMUM = bound(4294967295L);

	public int getTypeId()
	{
		return 52;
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
