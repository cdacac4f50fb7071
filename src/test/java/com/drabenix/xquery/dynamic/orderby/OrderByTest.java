package com.drabenix.xquery.dynamic.orderby;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.xquery.XQueryEngine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * order by: where empty keys sort, collations, and several keys.
 */
class OrderByTest
{
	private static final String ITEMS = "for $x in (<a>3</a>, <a/>, <a>1</a>) ";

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
		String ret = " return concat('[', $x, ']')";
		assertEquals("[] [1] [3]", s_engine.xquery(ITEMS + "order by xs:integer($x/text()) empty least" + ret));
		assertEquals("[1] [3] []", s_engine.xquery(ITEMS + "order by xs:integer($x/text()) empty greatest" + ret));
		assertEquals("[3] [1] []", s_engine.xquery(ITEMS + "order by xs:integer($x/text()) descending empty least" + ret));
		assertEquals("[1] [3] []", s_engine.xquery("declare default order empty greatest; "
			+ ITEMS + "order by xs:integer($x/text())" + ret));
	}

	@Test
	void collations() throws Exception
	{
		String items = "for $s in ('b', 'B', 'a', 'A') order by $s ";
		assertEquals("A B a b", s_engine.xquery(items
			+ "collation 'http://www.w3.org/2005/xpath-functions/collation/codepoint' return $s"));
		assertEquals("a A b B", s_engine.xquery("declare default collation "
			+ "'http://www.w3.org/2005/xpath-functions/collation/codepoint'; "
			+ "for $s in ('b', 'B', 'a', 'A') stable order by lower-case($s), $s descending return $s"));
	}
}
