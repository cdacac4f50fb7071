package com.drabenix.xquery.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.xquery.XQueryEngine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each query is compiled into a plan whose generated class is loaded and run.
 */
class GeneratedQueryTest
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

	@Test
	void flworLoopsFiltersAndBinds() throws Exception
	{
		assertEquals("4 6", s_engine.xquery("for $i in (1, 2, 3) let $j := $i * 2 where $j > 2 return $j"));
	}

	@Test
	void recursiveFunctionCalls() throws Exception
	{
		assertEquals("120", s_engine.xquery("declare function local:f($n as xs:integer) as xs:integer "
			+ "{ if ($n le 1) then 1 else $n * local:f($n - 1) }; local:f(5)"));
	}

	@Test
	void constructorsStoreComputedContent() throws Exception
	{
		assertEquals("<a x=\"2\">1 2 3<!--c--></a>",
			s_engine.xquery("<a x=\"{1 + 1}\">{for $i in 1 to 3 return $i}<!--c--></a>"));
	}

	@Test
	void typeswitchTestsEachCaseInTurn() throws Exception
	{
		String q = "declare variable $v external; typeswitch ($v) case xs:integer return 1 "
			+ "case xs:decimal return 4 case $s as xs:string return $s default return 3";
		assertEquals("abc", s_engine.xquery(q, new String[] {"v", "xs:string", "abc"}));
		assertEquals("4", s_engine.xquery(q, new String[] {"v", "xs:decimal", "2.5"}));
		assertEquals("3", s_engine.xquery(q, new String[] {"v", "xs:double", "1"}));
	}

	@Test
	void externalVariablesAreBound() throws Exception
	{
		assertEquals("7", s_engine.xquery("declare variable $v external; $v + 2",
			new String[] {"v", "xs:integer", "5"}));
	}
}
