package com.drabenix.xquery.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryEngine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Arithmetic and comparison dispatch on the runtime types of their operands. The operands come
 * from external variables, so the work happens in the generated code, not in constant folding.
 */
class DispatchTest
{
	private static XQueryEngine s_engine;

	@BeforeAll
	static void start() throws Exception
	{
		s_engine = new XQueryEngine();
		s_engine.initialize();
		s_engine.startup();
	}

	@AfterAll
	static void stop()
	{
		s_engine.shutdown();
	}

	private static String run(String body, String aType, String a, String bType, String b) throws TLException
	{
		return s_engine.xquery("declare variable $a external; declare variable $b external; " + body,
			new String[] {"a", aType, a}, new String[] {"b", bType, b});
	}

	/** The error raised: its XQuery code, else its internal code. */
	private static String error(String body, String aType, String a, String bType, String b)
	{
		TLException e = assertThrows(TLException.class, () -> run(body, aType, a, bType, b));
		return e.getXQueryCode() != null ? e.getXQueryCode() : e.getCode();
	}

	@Test
	void arithmeticPromotesToTheCommonType() throws Exception
	{
		assertEquals("3.5 true", run("($a + $b, ($a + $b) instance of xs:decimal)", "xs:integer", "1", "xs:decimal", "2.5"));
		assertEquals("true", run("($a * $b) instance of xs:double", "xs:integer", "2", "xs:double", "1.5"));
		assertEquals("2020-02-29", run("$a + $b", "xs:date", "2020-01-31", "xs:yearMonthDuration", "P1M"));
		// A duration divided by a double, or by a duration (giving a decimal).
		assertEquals("PT48M 2.5", run("($a div 2.5e0, $a div $b)", "xs:dayTimeDuration", "PT2H", "xs:dayTimeDuration", "PT48M"));
	}

	@Test
	void dateAndTimeSubtraction() throws Exception
	{
		// Seconds that borrow a minute keep their fraction; a value before 1970 minus a later one is negative.
		assertEquals("09:59:50.5", run("$a - $b", "xs:time", "10:00:00.5", "xs:dayTimeDuration", "PT10S"));
		assertEquals("-P14610D", run("$a - $b", "xs:date", "1960-01-01", "xs:date", "2000-01-01"));
		assertEquals("-P14610D", run("$a - $b", "xs:dateTime", "1960-01-01T00:00:00Z", "xs:dateTime", "2000-01-01T00:00:00Z"));
	}

	@Test
	void divisionByZero() throws Exception
	{
		assertEquals("FOAR0001", error("$a div $b", "xs:integer", "1", "xs:integer", "0"));
		assertEquals("FOAR0001", error("$a idiv $b", "xs:decimal", "1.5", "xs:integer", "0"));
		assertEquals("INF", run("$a div $b", "xs:double", "1", "xs:integer", "0"));
	}

	@Test
	void incompatibleTypesRaiseTypeErrors() throws Exception
	{
		assertEquals("XP0006", error("$a + $b", "xs:string", "a", "xs:integer", "1"));
		assertEquals("xq-type-00009", error("$a eq $b", "xs:string", "a", "xs:integer", "1"));
		assertEquals("xq-type-00009", error("$a = $b", "xs:string", "a", "xs:integer", "1"));
	}

	@Test
	void comparisonsAcrossTypes() throws Exception
	{
		assertEquals("true false", run("($a eq $b, $a lt $b)", "xs:integer", "1", "xs:decimal", "1.0"));
		assertEquals("true", run("$a gt $b", "xs:date", "2020-01-02", "xs:date", "2020-01-01"));
		assertEquals("true", run("<x>{$a}</x> = $b", "xs:integer", "2", "xs:double", "2"));
	}
}
