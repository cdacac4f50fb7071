/*
 * Runs value joins through one engine shared by the class. Some queries join nodes the query
 * builds itself; others join nodes read from the input stream by input(). Each expected result
 * lists the pairs in the order of the outer for clause. The a whose id is 9 matches no b, so it
 * adds nothing.
 */
package com.drabenix.xquery.join.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.xquery.XQueryEngine;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Value joins between two node sets: each pair whose keys compare equal, in the order of the
 * outer loop; keys that match nothing give nothing.
 */
class JoinTest
{
	/**
	 * The b elements refer to ids 1 and 2, id 2 twice. No b refers to id 9.
	 */
	private static final String DOC = "<r><a id='1'/><a id='2'/><a id='9'/>"
		+ "<b ref='2' n='x'/><b ref='1' n='y'/><b ref='2' n='z'/></r>";

	private static final String PAIR = " return <p a='{$a/@id}' b='{$b/@n}'/>";

	private static final String JOINED = "<p a=\"1\" b=\"y\"/><p a=\"2\" b=\"x\"/><p a=\"2\" b=\"z\"/>";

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

	/** The document is the query's user stream, read (once) by fn:input(). */
	private static String overDocument(String query) throws Exception
	{
		// Each call gets a new stream, because the user stream can be read only once.
		return s_engine.xquery(query, new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void joinOfConstructedNodes() throws Exception
	{
		String d = "let $d := " + DOC + " ";
		assertEquals(JOINED, s_engine.xquery(d + "for $a in $d/a, $b in $d/b where $a/@id = $b/@ref" + PAIR));
		// A predicate on the inner path must give the same pairs as the where clause above it.
		assertEquals(JOINED, s_engine.xquery(d + "for $a in $d/a, $b in $d/b[@ref = $a/@id]" + PAIR));
		// With b as the outer loop, the output follows b's order: x (ref 2), y (ref 1), then z
		// (ref 2).
		assertEquals("<p a=\"2\" b=\"x\"/><p a=\"1\" b=\"y\"/><p a=\"2\" b=\"z\"/>",
			s_engine.xquery(d + "for $b in $d/b, $a in $d/a where $a/@id eq $b/@ref" + PAIR));
	}

	@Test
	void joinOfInputNodes() throws Exception
	{
		assertEquals(JOINED, overDocument("let $d := input() for $a in $d//a, $b in $d//b where $a/@id = $b/@ref" + PAIR));
		// The some ... satisfies test yields each a at most once. So id 2 appears once, even
		// though two b elements refer to it.
		assertEquals("<p a=\"1\"/><p a=\"2\"/>",
			overDocument("let $d := input() for $a in $d/r/a where some $b in $d/r/b satisfies $b/@ref = $a/@id return <p a='{$a/@id}'/>"));
	}
}
