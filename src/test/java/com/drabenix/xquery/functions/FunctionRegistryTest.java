/*
 * Checks built-in functions through one shared engine: a registry lookup of abs and its
 * descriptor, then calls whose arguments are literals, an external $v, or nodes read with input()
 * from an XML stream. Literal-only calls exercise folding at compile time, while a $v argument
 * leaves the call to run time, so functions are checked on both paths. The run helper prepends the
 * declaration of external $v and binds it by type and lexical value; runOver passes the XML bytes
 * as the query's input.
 */
package com.drabenix.xquery.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.compile.functions.FNAbs;
import com.drabenix.xquery.dynamic.Numerics;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The standard functions of xquery_functions.xml, called through the engine.
 */
class FunctionRegistryTest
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

	private static String run(String body, String type, String value) throws Exception
	{
		// Each binding is a triple of variable name, type and lexical value.
		return s_engine.xquery("declare variable $v external; " + body, new String[] {"v", type, value});
	}

	@Test
	void aDescriptorCarriesItsHelpersAndImplementation()
	{
		// Looked up by its QName in the standard fn namespace.
		final FunctionDescriptor abs = s_engine.getFunctionRegistry().getFunction(new QName(Namespaces.FN_URI, new CharString("abs")), false);
		assertNotNull(abs);
		assertEquals(FNAbs.getInstance(), abs.getSimplifier());
		assertEquals(Numerics.class, abs.getImplementor());
		assertEquals(4, abs.getSignatures().length);
		assertEquals(true, abs.isSpecialNumeric());
	}

	@Test
	void staticCallsFoldAtCompileTime() throws Exception
	{
		// Every argument is a literal, so each call can be folded before run time; the four
		// results are joined by spaces.
		assertEquals("3 ab 3 3", s_engine.xquery("count((1, 2, 3)), concat(\"a\", \"b\"), string-length(\"abc\"), sum((1, 2))"));
	}

	@Test
	void dynamicCallsRunTheImplementingMethod() throws Exception
	{
		assertEquals("ABC 3 bc", run("upper-case($v), string-length($v), substring($v, 2)", "xs:string", "abc"));
		// -$v is -4 and abs gives 4; round-half-to-even leaves an integer unchanged.
		assertEquals("4 4 4", run("abs(-$v), round-half-to-even($v), string($v)", "xs:integer", "4"));
	}

	@Test
	void aNumericCallOnAnAtomicValueKeepsTheValuesType() throws Exception
	{
		// $v is declared only as xs:anyAtomicType, yet idiv accepts abs($v) because -3 keeps its
		// integer type: 3 idiv 1 gives 3.
		assertEquals("3", s_engine.xquery("declare variable $v as xs:anyAtomicType external; abs($v) idiv 1",
			new String[] {"v", "xs:integer", "-3"}));
	}

	@Test
	void dynamicCallsRunTheirTransformer() throws Exception
	{
		// count of ($v, $v) is 2, and the sum of 3 and 4 is 7.
		assertEquals("2 7 a-b", run("count(($v, $v)), sum(($v, 4)), string-join((\"a\", \"b\"), \"-\")", "xs:integer", "3"));
	}

	@Test
	void accessorsReadTheArgumentValue() throws Exception
	{
		assertEquals("2024 5", run("year-from-date($v), month-from-date($v)", "xs:date", "2024-05-17"));
	}

	@Test
	void implicitCallsTakeTheContextItem() throws Exception
	{
		// $e/string-length() takes the b element as its implicit argument; its text xyz gives 3.
		assertEquals("b 3", s_engine.xquery("for $e in input()/a/b return (name($e), $e/string-length())",
			new java.io.ByteArrayInputStream("<a><b>xyz</b></a>".getBytes("UTF-8"))));
	}

	private static String runOver(String query, String xml) throws Exception
	{
		return s_engine.xquery(query, new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	void statefulFunctionsFetchTheirHiddenModuleAtRunTime() throws Exception
	{
		assertEquals("true true true 1 ab ef", run("contains($v, \"cd\"), starts-with($v, \"ab\"), ends-with($v, \"ef\"), "
			+ "compare($v, \"abc\"), substring-before($v, \"c\"), substring-after($v, \"d\")", "xs:string", "abcdef"));
		// The b element is not nilled, so the call returns false.
		assertEquals("false", runOver("for $e in input()//b return nilled($e)", "<a><b>x</b></a>"));
	}

	@Test
	void stringFunctionsKeepTheirEdgeValuesAtRunTime() throws Exception
	{
		// 128512 lies above 65535, so in a Java string it takes a surrogate pair, yet it
		// round-trips as one codepoint next to 97 and the bound 98.
		assertEquals("97 128512 98", run("string-to-codepoints(codepoints-to-string((97, 128512, $v)))", "xs:integer", "98"));
		// With no b child, $e/b is empty: contains with an empty search string is true, and with x
		// it is false.
		assertEquals("true false", runOver("for $e in input()/a return (contains($e/b, \"\"), contains($e/b, \"x\"))", "<a/>"));
	}

	@Test
	void errorRaisesItsCodeWhateverFollowsIt() throws Exception
	{
		// The QName of the code must appear in the message even though more arguments follow it.
		final TLException e = assertThrows(TLException.class,
			() -> run("error(QName(\"urn:x\", \"x:E1\"), $v, ($v, 1))", "xs:string", "boom"));
		assertTrue(e.getMessage().contains("x:E1"), e.getMessage());
		// With an empty code, the message carries FOER0000.
		final TLException unnamed = assertThrows(TLException.class, () -> run("error((), $v)", "xs:string", "boom"));
		assertTrue(unnamed.getMessage().contains("FOER0000"), unnamed.getMessage());
	}

	@Test
	void namespaceFunctionsReadTheElementsInScopeNamespaces() throws Exception
	{
		// d declares nothing itself, so p comes from its ancestor; the unbound prefix q yields the
		// empty sequence, which leaves only two URIs after the prefixes.
		assertEquals("xml p urn:p urn:p", runOver("for $e in input()//d return (in-scope-prefixes($e), "
			+ "namespace-uri-from-QName(resolve-QName(\"p:x\", $e)), namespace-uri-for-prefix(\"p\", $e), "
			+ "namespace-uri-for-prefix(\"q\", $e))", "<a xmlns:p='urn:p'><d/></a>"));
	}

	@Test
	void anEmptyTimezoneRemovesTheTimezone() throws Exception
	{
		// An empty timezone drops +02:00 and keeps the date; -PT10H moves midnight at +02:00,
		// which is 22:00 UTC the day before, to 12:00 on the 16th at -10:00.
		assertEquals("2024-05-17 2024-05-16-10:00", run("adjust-date-to-timezone($v, ()), "
			+ "adjust-date-to-timezone($v, xdt:dayTimeDuration(\"-PT10H\"))", "xs:date", "2024-05-17+02:00"));
		// The clock time stays 10:00:00 and only the timezone is removed.
		assertEquals("10:00:00", run("adjust-time-to-timezone($v, ())", "xs:time", "10:00:00-05:00"));
	}

	@Test
	void replaceFoldsLiteralCallsWithOrWithoutFlags() throws Exception
	{
		// The i flag lets B match b, so both calls give the same result.
		assertEquals("aXcaXc aXcaXc", s_engine.xquery("fn:replace(\"abcabc\", \"b\", \"X\"), fn:replace(\"abcabc\", \"B\", \"X\", \"i\")"));
	}

	@Test
	void positionsBoundByForAreReadAgainEachIteration() throws Exception
	{
		// remove drops position 1 and then position 2, giving b c and then a c.
		assertEquals("b c a c", s_engine.xquery("for $i in (1, 2) return remove((\"a\", \"b\", \"c\"), $i)"));
		// Starting at $i with length 1 gives a and then b; starting at 1 with length $i gives a
		// and then a b.
		assertEquals("a b a a b", s_engine.xquery("for $i in (1, 2) return subsequence((\"a\", \"b\", \"c\"), $i, 1), "
			+ "for $i in (1, 2) return subsequence((\"a\", \"b\", \"c\"), 1, $i)"));
	}
}
