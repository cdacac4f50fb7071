package com.drabenix.xquery.plan.physical.aggregate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.xquery.XQueryEngine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * fn:max (and fn:min, its mirror) over homogeneous and mixed sequences: promotion, NaN, untyped
 * values, collations. $s (3) comes from outside, so the generated loop does the work.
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
		// $s is bound from outside as the xs:integer 3, so the arguments cannot be folded to
		// constants.
		return s_engine.xquery("declare variable $s external; " + query, new String[] {"s", "xs:integer", "3"});
	}

	@Test
	void largestValue() throws Exception
	{
		// $s + 2 is 5, the largest; 1 is the smallest.
		assertEquals("5 1", run("(max((2, $s + 2, 1)), min((2, $s + 2, 1)))"));
		assertEquals("c", run("max(('a', 'c', 'b'))"));
		// No item exceeds 3, so max gets an empty sequence and gives an empty result.
		assertEquals("", run("max(for $i in (1, 2) where $i > $s return $i)"));
		assertEquals("PT2H", run("max((xs:dayTimeDuration('PT1H'), xs:dayTimeDuration('PT2H')))"));
	}

	@Test
	void mixedNumbersArePromoted() throws Exception
	{
		// An integer mixed with decimals is promoted, so the maximum is the decimal 4.5.
		assertEquals("4.5 true 0.5", run("let $m := max(($s, 4.5, 1)) return ($m, $m instance of xs:decimal, min(($s, 0.5)))"));
		assertEquals("true", run("max(($s, 2.5e0)) instance of xs:double"));
		// A NaN anywhere makes the result NaN, whether it comes first or after $s, double or
		// float.
		assertEquals("NaN NaN", run("(max(($s, xs:double('NaN'), 1)), max((xs:float('NaN'), $s)))"));
		// The untyped element value is compared as a number, so 7 beats 3 and 2.5.
		assertEquals("7", run("max((<a>7</a>, $s, 2.5))"));
		// A total widened to double by a double item is not overwritten by the next item's conversion.
		assertEquals("10 11.5 2.3", run("(sum(($s, 2e0, 1, xs:untypedAtomic('4'))), sum((1.5, $s, 2e0, 1, xs:untypedAtomic('4'))), "
			+ "avg((1.5, $s, 2e0, 1, xs:untypedAtomic('4'))))"));
	}

	@Test
	void collation() throws Exception
	{
		// Under the codepoint collation lower case 'b' sorts above 'B' and 'a', and 'B' is the
		// smallest.
		assertEquals("b B", run("(max(('B', 'b', 'a'), 'http://www.w3.org/2005/xpath-functions/collation/codepoint'), "
			+ "min(('B', 'b', 'a'), 'http://www.w3.org/2005/xpath-functions/collation/codepoint'))"));
	}
}
