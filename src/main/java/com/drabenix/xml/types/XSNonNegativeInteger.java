/*
 * The lower bound is 0 and the maximum is null, which facetsHold treats as unbounded, so 0 passes
 * and -1 fails.
 */
package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:nonNegativeInteger: an integer of at least 0.
 */
public class XSNonNegativeInteger extends XSInteger
{
	private static final BigInteger MINIMUM = BigInteger.ZERO;
	private static final BigInteger MAXIMUM = null;

	public int getTypeId()
	{
		return 41;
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
