/*
 * The upper bound is -1 and the minimum is null, which facetsHold treats as unbounded, so -1
 * passes and 0 fails.
 */
package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:negativeInteger: an integer of at most -1.
 */
public class XSNegativeInteger extends XSNonPositiveInteger
{
	private static final BigInteger MINIMUM = null;
	private static final BigInteger MAXIMUM = BigInteger.ONE.negate();

	public int getTypeId()
	{
		return 38;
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
