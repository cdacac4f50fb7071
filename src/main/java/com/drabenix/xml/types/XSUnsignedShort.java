/*
 * Narrows the unsigned-int type it extends to 0 through 65535 by overriding both bound getters;
 * everything else is inherited.
 */
package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:unsignedShort: an integer from 0 to 65535.
 */
public class XSUnsignedShort extends XSUnsignedInt
{
	private static final BigInteger MINIMUM = BigInteger.ZERO;
	private static final BigInteger MAXIMUM = bound(65535);

	public int getTypeId()
	{
		return 54;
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
