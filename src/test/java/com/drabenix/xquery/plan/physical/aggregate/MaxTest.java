package com.drabenix.xquery.plan.physical.aggregate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.xquery.XQueryEngine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * fn:max over homogeneous and mixed sequences: promotion, NaN, untyped values, collations.
 */
class MaxTest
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

	private static String run(String query) throws Exception
	{
		return s_engine.xquery("declare variable $s external; " + query, new String[] {"s", "xs:integer", "3"});
	}

	@Test
	void largestValue() throws Exception
	{
		assertEquals("5", run("max((2, $s + 2, 1))"));
		assertEquals("c", run("max(('a', 'c', 'b'))"));
		assertEquals("", run("max(subsequence((1, 2), $s))"));
	}

	@Test
	void mixedNumbersArePromoted() throws Exception
	{
		assertEquals("4.5 true", run("let $m := max(($s, 4.5, 1)) return ($m, $m instance of xs:decimal)"));
		assertEquals("true", run("max(($s, 2.5e0)) instance of xs:double"));
		assertEquals("NaN", run("max(($s, xs:double('NaN'), 1))"));
		assertEquals("7", run("max((<a>7</a>, $s))"));
	}

	@Test
	void collation() throws Exception
	{
		assertEquals("b", run("max(('B', 'b', 'a'), 'http://www.w3.org/2005/xpath-functions/collation/codepoint')"));
	}
}
