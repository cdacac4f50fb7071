/*
 * Parses queries covering the prolog, FLWOR, paths, constructors, typeswitch and casts, updates,
 * library modules and error reporting, using one engine started before all tests. Most tests only
 * check that parse completes without throwing; a few run a query through xquery to check its
 * result. parse creates a staged statement and parses it in a fresh StandaloneQueryContext;
 * parseError walks the cause chain of the thrown exception to find the ParseException.
 */
package com.drabenix.xquery.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.util.CharString;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.framework.StagedXQueryStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Parses queries of each grammar area through XQueryEngine.createStagedQuery.
 */
class XQueryParserTest
{
	private static XQueryEngine s_engine;

	@BeforeAll
	static void startEngine() throws Exception
	{
		s_engine = new XQueryEngine();
		s_engine.initialize();
		s_engine.startup();
	}

	@AfterAll
	static void stopEngine()
	{
		s_engine.shutdown();
	}

	private static StagedXQueryStatement parse(String query) throws Exception
	{
		StagedXQueryStatement statement = s_engine.createStagedQuery(new CharString(query));
		statement.parse(new StandaloneQueryContext());
		return statement;
	}

	private static ParseException parseError(String query)
	{
		Throwable t = assertThrows(Exception.class, () -> parse(query));
		// The parser error may be wrapped; the loop follows getCause until a ParseException or the
		// end of the chain, where t becomes null and assertNotNull fails.
		while (t != null && !(t instanceof ParseException))
		{
			t = t.getCause();
		}
		assertNotNull(t, "no ParseException for " + query);
		return (ParseException) t;
	}

	@Test
	void prologDeclarations() throws Exception
	{
		StagedXQueryStatement s = parse("xquery version \"1.0\";\n"
			+ "declare namespace p = \"urn:p\";\n"
			+ "declare default element namespace \"urn:e\";\n"
			+ "declare boundary-space preserve;\n"
			+ "declare option p:o \"v\";\n"
			+ "declare variable $p:x as xs:integer := 3;\n"
			+ "declare variable $p:ext external;\n"
			+ "declare function p:twice($a as xs:integer) as xs:integer { $a * 2 };\n"
			+ "p:twice($p:x)");
		// getGlobals yields at least one entry for this prolog, which declares two variables.
		assertTrue(s.getGlobals().hasNext());
	}

	@Test
	void flworWithOrderBy() throws Exception
	{
		parse("for $i at $p in (3, 1, 2), $j in 1 to 2 let $k := $i * $j where $k > 1 "
			+ "order by $k descending empty least, $p return <r>{$k}</r>");
		parse("some $x in (1, 2) satisfies $x = 2");
	}

	@Test
	void pathsWithPredicates() throws Exception
	{
		parse("/a/b[@id = '1']//c[2]/text()");
		parse("let $d := <a><b id='1'/></a> return $d/child::b[1]/@id | $d/descendant-or-self::node()/..");
	}

	@Test
	void directAndComputedConstructors() throws Exception
	{
		parse("<a x=\"{1 + 1}\" y='z'>text &amp; {'more'}<b/><!-- c --><?pi data?><![CDATA[<raw>]]></a>");
		parse("element e { attribute a { 1 }, text { 'x' } }, document { <d/> }, comment { 'c' }");
	}

	@Test
	void typeswitchCastAndValidate() throws Exception
	{
		parse("typeswitch (1) case $s as xs:string return $s case xs:integer+ return 1 default $d return $d");
		parse("(1 instance of xs:integer, '1' cast as xs:integer, '2' castable as xs:double?, validate { <a/> })");
	}

	@Test
	void updateExpressions() throws Exception
	{
		parse("let $d := <a><b/></a> return (insert <c/> as first into $d, delete $d/b, "
			+ "replace value of $d/b with 'x', rename $d/b as c)");
	}

	@Test
	void replaceWithArgumentsIsAFunctionCall() throws Exception
	{
		// The lexer gives "replace" as the update keyword; a comma inside the parentheses makes a call.
		assertEquals("axc", s_engine.xquery("replace('abc', 'b', 'x')"));
		// Without a comma the parenthesised target is followed by with, so this parses as a
		// replace update expression.
		parse("let $d := <a><b/></a> return replace ($d/b) with <c/>");
	}

	@Test
	void nestedCommentInLookBackAndLeadingFirstStep() throws Exception
	{
		// A nested comment closed right before the outer close, between "for" and "$".
		assertEquals("1 2", s_engine.xquery("for (: a (: b :):) $x in (1, 2) return $x"));
		// first is read as an element name step, not as a keyword.
		parse("first/name");
	}

	@Test
	void libraryModule() throws Exception
	{
		parse("module namespace m = \"urn:m\";\ndeclare function m:one() { 1 };");
	}

	@Test
	void syntaxErrorHasLineAndColumn()
	{
		ParseException e = parseError("let $a := 1\nreturn )");
		Object[] args = e.getArguments();
		assertEquals(Integer.valueOf(2), args[args.length - 2]);
		assertEquals(Integer.valueOf(8), args[args.length - 1]);
	}

	@Test
	void mismatchedEndTagAndEmptyBodyAreErrors()
	{
		// The end tag name must match the start tag.
		parseError("<a></b>");
		// A main module with a prolog but no body must fail; any Exception is accepted here, not
		// only one with a ParseException cause.
		assertThrows(Exception.class, () -> parse("declare namespace p = \"urn:p\";"));
	}

	@Test
	void tokenManagersStartNoThreadEach()
	{
		// A first TokenManager is built before counting, so any thread started once on first use
		// is already in the baseline.
		new TokenManager("1", null);
		int threads = Thread.activeCount();
		for (int i = 0; i < 20; i++)
		{
			new TokenManager("for $x in (1, 2) return $x", null);
		}
		// Twenty more token managers must add fewer than ten active threads.
		assertTrue(Thread.activeCount() < threads + 10);
	}
}
