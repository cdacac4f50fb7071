/*
 * xs:int narrows XSLong's bounds to the 32-bit int range, which facetsHold in XSInteger checks.
 */
package com.drabenix.xml.types;

import java.math.BigInteger;

/**
 * xs:int: a 32-bit integer.
 */
public class XSInt extends XSLong
{
	private static final BigInteger MINIMUM = bound(Integer.MIN_VALUE);
	private static final BigInteger MAXIMUM = bound(Integer.MAX_VALUE);

	public int getTypeId()
	{
		return 32;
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
