/*
 * Tests the compiler front end by running queries through one shared engine. Three tests expect a
 * static or type error code, two expect the result of resolving a function, and one checks how
 * merging two sequence types widens the occurrence indicator. The engine is initialized and
 * started once before all tests and shut down after them, so every test shares it.
 */
package com.drabenix.xquery.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Static analysis of the front end, through XQueryEngine.xquery: static errors and function
 * resolution.
 */
class StaticAnalysisTest
{
	/**
	 * Set in startEngine and used by every test until stopEngine shuts it down.
	 */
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

	/** Runs the query, expecting a static error with the given code somewhere in the cause chain. */
	private static void assertStaticError(String code, String query)
	{
		// Any exception counts as thrown; the expected code may sit on a wrapped cause, so the
		// loop walks getCause until it reaches null.
		Throwable t = assertThrows(Exception.class, () -> s_engine.xquery(query));
		for (; t != null; t = t.getCause())
		{
			// Only a TLException carries a code, so other throwables in the chain are skipped; the
			// first match ends the check.
			if (t instanceof TLException && code.equals(((TLException) t).getCode()))
				return;
		}
		// Reached when no cause in the chain had the code, including a chain with no TLException
		// at all.
		fail("no " + code + " raised by " + query);
	}

	@Test
	void choosingBetweenTwoExactCountsAllowsEither()
	{
		// The type of "if (...) then (1, 2) else (1, 2, 3, 4, 5)": two or five items, not exactly two.
		SequenceType type = new SequenceType(ImmutableSequenceType.ONE_INTEGER, 2);
		type.merge(new SequenceType(ImmutableSequenceType.ONE_INTEGER, 5), false);
		// Merging exact counts of two and five must widen to one-or-more so that both branches
		// fit.
		assertEquals(SequenceType.ONE_OR_MORE, type.getOccurrenceIndicator());
	}

	@Test
	void undeclaredVariableIsAStaticError()
	{
		// Nothing in the prolog declares $undeclared, so compilation fails before the query runs.
		assertStaticError("xq-static-00008", "$undeclared + 1");
	}

	@Test
	void wrongArgumentCountIsATypeError()
	{
		assertStaticError("xq-type-00000", "upper-case('a', 'b')");
	}

	@Test
	void unknownFunctionIsAStaticError()
	{
		assertStaticError("xq-static-00013", "local:missing(1)");
	}

	@Test
	void userFunctionsResolveThroughTheirPrefix() throws Exception
	{
		// The call resolves because p is bound to urn:p both where f is declared and where it is
		// called; 21 * 2 gives 42.
		assertEquals("42", s_engine.xquery("declare namespace p = \"urn:p\";\n"
			+ "declare function p:f($a as xs:integer) as xs:integer { $a * 2 };\np:f(21)"));
	}

	@Test
	void builtInFunctionsResolveInTheDefaultNamespace() throws Exception
	{
		// The unprefixed and fn-prefixed calls reach the same built-in, giving A and B joined by
		// concat.
		assertEquals("AB", s_engine.xquery("concat(upper-case('a'), fn:upper-case('b'))"));
	}
}
