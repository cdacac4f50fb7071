/*
 * The upper bound is 0 and the minimum is null, which facetsHold treats as unbounded, so 0 passes
 * and 1 fails.
 */
package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:nonPositiveInteger: an integer of at most 0.
 */
public class XSNonPositiveInteger extends XSInteger
{
	private static final BigInteger MINIMUM = null;
	private static final BigInteger MAXIMUM = BigInteger.ZERO;

	public int getTypeId()
	{
		return 42;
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
