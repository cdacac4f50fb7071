/*
 * Runs FLWOR order by clauses through one engine that is started before all tests and shut down
 * after them. Each result is compared as the string that xquery returns. The tests cover where
 * empty keys go, a primary key with a tie-breaker, and explicit, default and unknown collations.
 */
package com.drabenix.xquery.dynamic.orderby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryEngine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * order by: where empty keys sort, several keys, collations.
 */
class OrderByTest
{
	/** The key of 2 is empty. */
	private static final String ITEMS = "for $x in (3, 2, 1) let $k := if ($x = 2) then () else $x order by $k ";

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

	@Test
	void emptyOrdering() throws Exception
	{
		// The keys are 3, empty and 1. By default the empty key sorts first, the same as empty
		// least, so ascending gives 2 1 3.
		assertEquals("2 1 3", s_engine.xquery(ITEMS + "return $x"));
		assertEquals("2 1 3", s_engine.xquery(ITEMS + "empty least return $x"));
		assertEquals("1 3 2", s_engine.xquery(ITEMS + "empty greatest return $x"));
		// descending reverses the whole order, including the empty key, so with empty least the 2
		// comes last.
		assertEquals("3 1 2", s_engine.xquery(ITEMS + "descending empty least return $x"));
		assertEquals("2 3 1", s_engine.xquery(ITEMS + "descending empty greatest return $x"));
		// The prolog default gives the same order as the explicit empty greatest case.
		assertEquals("1 3 2", s_engine.xquery("declare default order empty greatest; " + ITEMS + "return $x"));
	}

	@Test
	void severalKeys() throws Exception
	{
		// $t descending is the main key; $s breaks ties, and here A precedes b.
		assertEquals("2 A 2 b 1 A 1 b", s_engine.xquery(
			"for $s in ('b', 'A'), $t in (1, 2) order by $t descending, $s return ($t, $s)"));
	}

	@Test
	void collations() throws Exception
	{
		String codepoint = "'http://www.w3.org/2005/xpath-functions/collation/codepoint'";
		// Codepoint order puts every upper-case letter before the lower-case ones.
		assertEquals("A B a b", s_engine.xquery(
			"for $s in ('b', 'B', 'a', 'A') order by $s collation " + codepoint + " return $s"));
		assertEquals("b a B", s_engine.xquery("declare default collation " + codepoint
			+ "; for $s in ('b', 'B', 'a') order by $s descending return $s"));
		// An unknown collation URI makes the query fail with TLException.
		assertThrows(TLException.class, () -> s_engine.xquery(
			"for $s in ('b', 'a') order by $s collation 'http://www.w3.org/2005/xpath-functions/collation/none' return $s"));
	}
}
