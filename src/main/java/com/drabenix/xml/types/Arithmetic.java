package com.drabenix.xml.types;

import java.math.BigDecimal;

/**
 * Decimal constants and remainders for the arithmetic on durations and dates.
 */
public final class Arithmetic
{
	public static final BigDecimal _0_ = BigDecimal.ZERO;
	public static final BigDecimal _1_ = BigDecimal.ONE;
	public static final BigDecimal _24_ = BigDecimal.valueOf(24);
	public static final BigDecimal _60_ = BigDecimal.valueOf(60);

	private Arithmetic()
	{
	}

	/**
	 * The remainder of a division whose (truncated) quotient is known: dividend - divisor * quotient.
	 */
	public static BigDecimal modulo(BigDecimal dividend, BigDecimal divisor, BigDecimal quotient)
	{
		// For example, dividend 7.5, divisor 2 and quotient 3 give 7.5 - 6 = 1.5.
		return dividend.subtract(divisor.multiply(quotient));
	}

	/**
	 * The remainder as by modulo, as an int.
	 */
	public static int moduloInt(BigDecimal dividend, BigDecimal divisor, BigDecimal quotient)
	{
		// Any fraction of the remainder is dropped, so 1.5 gives 1.
		return modulo(dividend, divisor, quotient).intValue();
	}
}
