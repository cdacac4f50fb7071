/*
 * Splits a duration held as one inherited month count into years and leftover months. Each getter
 * calls ensureParsed before reading m_months, and the decimal getters skip the int range check.
 */
package com.drabenix.xml.types;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * xdt:yearMonthDuration: a duration of whole months.
 */
public class XSYearMonthDuration extends XSDuration
{
	private static final BigInteger TWELVE = BigInteger.valueOf(12);

	public XSYearMonthDuration()
	{
	}

	public XSYearMonthDuration(char[] array, int offset, int length)
	{
		attach(array, offset, length);
	}

	public int getTypeId()
	{
		return 55;
	}

	protected boolean hasSeconds()
	{
		return false;
	}

	/** The years part, without the sign. */
	public int getYears() throws OverflowException
	{
		ensureParsed();
		// For 30 months, the division gives 2 years and the remainder 6 months.
		BigInteger years = m_months.divide(TWELVE);
		// A bit length over 31 means the quotient cannot fit in a signed int.
		if (years.bitLength() > 31)
			throw new OverflowException(toString());
		return years.intValue();
	}

	/** The months part (0 to 11), without the sign. */
	public int getMonths() throws OverflowException
	{
		ensureParsed();
		// The remainder is below 12 in magnitude, so intValue cannot overflow.
		return m_months.remainder(TWELVE).intValue();
	}

	public BigDecimal getYearsDecimal()
	{
		ensureParsed();
		return new BigDecimal(m_months.divide(TWELVE));
	}

	public BigDecimal getMonthsDecimal()
	{
		ensureParsed();
		return new BigDecimal(m_months.remainder(TWELVE));
	}
}
