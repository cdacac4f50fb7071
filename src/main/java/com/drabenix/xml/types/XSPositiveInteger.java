/*
 * The lower bound is raised from 0 to 1 and the maximum is null, which facetsHold treats as
 * unbounded, so 0 fails.
 */
package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:positiveInteger: an integer of at least 1.
 */
public class XSPositiveInteger extends XSNonNegativeInteger
{
	private static final BigInteger MINIMUM = BigInteger.ONE;
	private static final BigInteger MAXIMUM = null;

	public int getTypeId()
	{
		return 45;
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
