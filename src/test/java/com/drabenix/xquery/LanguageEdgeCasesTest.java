package com.drabenix.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Namespaces, error paths and numeric edge values as users query them. */
class LanguageEdgeCasesTest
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
	void globalSequenceOrderedAndNodeNamesThroughUserFunctions() throws Exception
	{
		assertEquals("1 2 3", s_engine.xquery("declare variable $s := (3,1,2); for $i in $s order by $i return $i"));
		String f = "declare function local:c($n as node(), $d) { if ($d = 0) then name($n) else local:c($n, $d - 1) }; ";
		assertEquals("a p:a p:x", s_engine.xquery(f + "local:c(<a/>, 0), local:c(<p:a xmlns:p=\"urn:p\"/>, 1), "
			+ "local:c(<a p:x=\"1\" xmlns:p=\"urn:p\"/>/@*, 0)"));
	}

	@Test
	void indexOfYieldsPositions() throws Exception
	{
		assertEquals("1 3", s_engine.xquery("for $i in index-of((10,20,10), 10) return string($i)"));
		assertEquals("4", s_engine.xquery("index-of((10,20,30,20), 20)[2]"));
	}

	@Test
	void typeswitchLaterCaseAndMixedForBinding() throws Exception
	{
		assertEquals("a", s_engine.xquery("typeswitch(<a x=\"1\"/>/@x) case element() return \"e\" "
			+ "case attribute() return \"a\" default return \"d\""));
		// An atomic item next to a node: each reference reads the current item once more.
		assertEquals("10 10 10 10 2 10 3 10", s_engine.xquery("for $n in (10, <n>10</n>) return (data($n), string($n)), "
			+ "for $i in (1, 2) return for $n in ($i + 1, <n>10</n>) return data($n)"));
	}

	@Test
	void emptyStringMakesNoTextNode() throws Exception
	{
		assertEquals("0 1 0 1 1", s_engine.xquery("count(<a>{\"\"}</a>/node()), count(<a>{\"\"}<b/></a>/node()), "
			+ "count(document{\"\"}/node()), count(<a>{\"\", \"\"}</a>/node()), count(text{\"\"})"));
	}

	@Test
	void namespaceDeclarationAttributes() throws Exception
	{
		// xmlns="" undeclares the default namespace; only a prefix bound to "" is XQST0085.
		assertEquals("<a xmlns=\"urn:q\"><b xmlns=\"\"/></a>", s_engine.xquery("<a xmlns=\"urn:q\"><b xmlns=\"\"/></a>"));
		TLException e = assertThrows(TLException.class, () -> s_engine.xquery("<a xmlns:p=\"\"/>"));
		assertTrue(e.getMessage().contains("XQST0085"), e.getMessage());
	}

	@Test
	void errorsAreReportedNotAsserted()
	{
		// A zero divisor folded at compile time, an aggregate over strings, a user function called with the wrong arity.
		assertTrue(assertThrows(TLException.class, () -> s_engine.xquery("1 mod 0")).getMessage().contains("FOAR0001"));
		assertTrue(assertThrows(TLException.class, () -> s_engine.xquery("sum((\"a\", \"b\"))")).getMessage().contains("FORG"));
		assertTrue(assertThrows(TLException.class, () -> s_engine.xquery("declare function local:f($x) { $x }; local:f(1, 2)"))
			.getMessage().contains("cannot be applied"));
		// A "stable order" not followed by "by" is split back into names: a syntax error, not an assertion.
		assertThrows(com.drabenix.xquery.language.ParseException.class, () -> s_engine.xquery("stable order by"));
		assertThrows(com.drabenix.xquery.language.ParseException.class, () -> s_engine.xquery("for $x in (1,2) stable order return $x"));
		// A declared Nov2005 version is taken; under it a PI target "xml" and "--" in a comment are rejected.
		assertTrue(assertThrows(TLException.class, () -> s_engine.xquery("xquery version \"Nov2005\"; <?XmL x?>"))
			.getMessage().contains("XQDY0064"));
		assertTrue(assertThrows(TLException.class, () -> s_engine.xquery("xquery version \"Nov2005\"; <!-- x -- y -->"))
			.getMessage().contains("XQDY0072"));
		// Without the experimental option a combining operator is reported unsupported under its own name.
		assertTrue(assertThrows(TLException.class, () -> s_engine.xquery("count(<a><b/><c/></a>/(* except c))"))
			.getMessage().contains("Operator [except]"));
	}

	@Test
	void signedZerosCompareEqual() throws Exception
	{
		assertEquals("true true false true", s_engine.xquery(
			"(0e0 eq -0e0, let $a := xs:float('0') return $a = xs:float('-0'), -0e0 lt 0e0, 0e0 eq -0e0 + 0)"));
	}

	@Test
	void declaredTypesConvertTheirValues() throws Exception
	{
		// A recursive function whose branches mix xs:double and xs:integer; a constant variable;
		// a variable read through a function; a variable cast through a positional filter.
		assertEquals("2 true", s_engine.xquery("declare function local:f($n) as xs:double "
			+ "{ if ($n > 0) then local:f($n - 1) else 2 }; local:f(2), local:f(1) instance of xs:double"));
		assertEquals("true", s_engine.xquery("declare variable $w as xs:double := 2; $w instance of xs:double"));
		assertEquals("2", s_engine.xquery("declare variable $w as xs:double := (2, 3)[. > 1][1]; "
			+ "declare function local:g() { $w }; local:g()"));
		assertEquals("true", s_engine.xquery("declare variable $w as xs:float := (2, 3)[1]; $w instance of xs:float"));
	}

	@Test
	void typeswitchAndDurationArithmetic() throws Exception
	{
		// A case whose type holds the bound type survives folding; a dead case's body is not typed.
		assertEquals("dec d", s_engine.xquery("(typeswitch (1) case xs:decimal return 'dec' default return 'x', "
			+ "typeswitch ('q') case $n as xs:integer return $n + 1 default return 'd')"));
		// A duration times a decimal: a variable factor on the right, a fraction not truncated; an untyped negation.
		assertEquals("PT1H30M PT2H P1Y6M -2", s_engine.xquery("(for $f in (1.5, 2) return xs:dayTimeDuration('PT1H') * $f, "
			+ "xs:yearMonthDuration('P1Y') * 1.5, -xs:untypedAtomic('2'))"));
	}
}
