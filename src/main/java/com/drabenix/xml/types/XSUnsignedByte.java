/*
 * Narrows the unsigned-short type it extends to 0 through 255 by overriding both bound getters;
 * everything else is inherited.
 */
package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:unsignedByte: an integer from 0 to 255.
 */
public class XSUnsignedByte extends XSUnsignedShort
{
	private static final BigInteger MINIMUM = BigInteger.ZERO;
	private static final BigInteger MAXIMUM = bound(255);

	public int getTypeId()
	{
		return 51;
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
