/*
 * Checks the numeric types outside any engine: which lexical forms validate, the canonical string
 * of each, how casts to and from numbers convert or fail with which XQuery error code, where
 * bounded integers overflow, how numbers compare across types and where the parts of a double's
 * lexical form lie. Each helper fills a fresh value and reports the result.
 */
package com.drabenix.xml.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import org.junit.jupiter.api.Test;

class NumericTypesTest
{
	private static boolean valid(TypedValue value, String lexical)
	{
		value.attach(lexical);
		return value.validate();
	}

	private static String canonical(TypedValue value, String lexical)
	{
		value.attach(lexical);
		return value.canonicalize().toString();
	}

	private static String cast(TypedValue target, TypedValue source) throws TLException
	{
		target.castFrom(source);
		return target.toString();
	}

	@Test
	void lexicalFormsAreAcceptedAndRefused()
	{
		// Decimals accept surrounding spaces, a sign and a bare leading dot, but no exponent.
		// Doubles take -INF but not +INF.
		assertTrue(valid(new XSDecimal(), " +1.50 "));
		assertTrue(valid(new XSDecimal(), ".5"));
		assertFalse(valid(new XSDecimal(), "1e5"));
		assertTrue(valid(new XSInteger(), "-007"));
		assertFalse(valid(new XSInteger(), "1.0"));
		assertTrue(valid(new XSDouble(), "-INF"));
		assertTrue(valid(new XSDouble(), "1.5e-3"));
		assertFalse(valid(new XSDouble(), "+INF"));
		assertFalse(valid(new XSFloat(), "1.5E"));
	}

	@Test
	void canonicalFormsFollowCastToString()
	{
		// Decimals drop leading and trailing zeros and the sign of zero. Doubles write 123.5
		// plainly, put 1e7 and 1.5e-7 in exponent form and keep the sign of -0.
		assertEquals("1.5", canonical(new XSDecimal(), "001.500"));
		assertEquals("5", canonical(new XSDecimal(), "5.0"));
		assertEquals("0", canonical(new XSDecimal(), "-0.00"));
		assertEquals("-7", canonical(new XSInteger(), "-007"));
		assertEquals("123.5", canonical(new XSDouble(), "1.235E2"));
		assertEquals("1.0E7", canonical(new XSDouble(), "10000000"));
		assertEquals("1.5E-7", canonical(new XSDouble(), "0.00000015"));
		assertEquals("-0", canonical(new XSDouble(), "-0.0E0"));
		assertEquals("0.1", canonical(new XSFloat(), "0.1"));
		assertEquals("NaN", canonical(new XSFloat(), "NaN"));
	}

	@Test
	void castsConvertValues() throws TLException
	{
		// Double to integer truncates toward zero, so -3.7 gives -3, and NaN gives false. INF has
		// no integer, so FOCA0002 follows. 2147483648 is one past the int maximum, so narrowing it
		// to XSInt fails with FORG0001.
		assertEquals("-3", cast(new XSInteger(), new XSDouble(-3.7)));
		assertEquals("1", cast(new XSDecimal(), XSBoolean.TRUE));
		assertEquals("12", cast(new XSInt(), new XSString(" 12 ")));
		assertEquals("1.0E6", cast(new XSString(), new XSDouble(1e6)));
		assertEquals("false", cast(new XSBoolean(), new XSDouble("NaN")));
		TLException e = assertThrows(TLException.class, () -> new XSInteger().castFrom(new XSDouble("INF")));
		assertEquals("FOCA0002", e.getXQueryCode());
		XSDate date = new XSDate();
		date.attach("2002-10-10");
		e = assertThrows(TLException.class, () -> new XSDecimal().castFrom(date));
		assertEquals("XPTY0004", e.getXQueryCode());
		e = assertThrows(TLException.class, () -> new XSInt().castFrom(new XSLong(new XSString("2147483648"))));
		assertEquals("FORG0001", e.getXQueryCode());
		assertTrue(new XSDecimal().castableFrom(new XSString("1.5")));
	}

	@Test
	void integersOutOfTheirRangeOverflow()
	{
		assertThrows(TLException.class, () -> new XSInt().castFrom(new XSString("2147483648")));
		assertThrows(TLException.class, () -> new XSUnsignedInt().castFrom(new XSInteger(-1)));
		assertThrows(TLException.class, () -> new XSByte().castFrom(new XSInteger(128)));
		assertThrows(TLException.class, () -> new XSPositiveInteger().castFrom(new XSInteger(0)));
		assertFalse(valid(new XSShort(), "32768"));
		assertTrue(valid(new XSUnsignedLong(), "18446744073709551615"));
		// A value past the long range still attaches, and the int and long getters clamp to their
		// maximums.
		XSInteger big = new XSInteger();
		big.attach("99999999999999999999");
		assertEquals(Integer.MAX_VALUE, big.getIntegerValue());
		assertEquals(Long.MAX_VALUE, big.getLongValue());
	}

	@Test
	void numbersCompareAcrossTypes() throws TLException
	{
		XSDecimal decimal = new XSDecimal();
		decimal.attach("150");
		assertEquals(0, new XSDouble("1.5E2").compare(decimal));
		assertTrue(new XSInteger(2).compare(new XSFloat(new com.drabenix.util.CharString("2.5"))) < 0);
		assertTrue(new XSInteger(3).compare(decimal) < 0);
		assertEquals(0, new XSFloat(new com.drabenix.util.CharString("0")).compare(new XSFloat(new com.drabenix.util.CharString("-0"))));
		assertThrows(TLException.class, () -> new XSInteger(1).compare(new XSString("1")));
	}

	@Test
	void lexicalLayoutLocatesTheParts()
	{
		// In " -1.25E3" the minus is at index 1, the integer digit at 2, and the fraction "25" at
		// 4 with length 2. The exponent digit after E is at 7. getSign is false for a minus.
		XSDouble value = new XSDouble(" -1.25E3");
		assertFalse(value.getSign());
		assertEquals(1, value.getSignOffset());
		assertEquals(2, value.getIntegerOffset());
		assertEquals(4, value.getFractionalOffset());
		assertEquals(2, value.getFractionalLength());
		assertEquals(7, value.getExponentOffset());
		assertEquals(3, value.getExponent());
	}
}
