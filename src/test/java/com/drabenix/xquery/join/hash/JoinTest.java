package com.drabenix.xquery.join.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.xquery.XQueryEngine;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Value joins between two node sets of the input: each pair whose keys compare equal, in the
 * order of the outer loop; keys that match nothing give nothing.
 */
class JoinTest
{
	private static final String DOC = "<r><a id='1'/><a id='2'/><a id='9'/>"
		+ "<b ref='2' n='x'/><b ref='1' n='y'/><b ref='2' n='z'/></r>";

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
		return s_engine.xquery(query, new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void equalityJoin() throws Exception
	{
		assertEquals("1y 2x 2z", run("for $a in //a, $b in //b where $a/@id = $b/@ref return concat($a/@id, $b/@n)"));
		assertEquals("1y 2x 2z", run("for $a in //a for $b in //b[@ref = $a/@id] return concat($a/@id, $b/@n)"));
	}

	@Test
	void typedKeysJoin() throws Exception
	{
		assertEquals("2 1 2", run("for $b in //b, $a in //a where xs:integer($a/@id) eq xs:integer($b/@ref) return string($a/@id)"));
	}
}
