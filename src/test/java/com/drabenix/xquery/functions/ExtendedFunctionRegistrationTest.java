/*
 * Runs queries through one shared engine, started before all tests and shut down after them. The
 * queries use a stream passed in as input 1, together with the tig and fn extension functions.
 * stream() builds a new stream on each call, so each query reads its own copy of the two-item
 * document.
 */
package com.drabenix.xquery.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.io.QueryIOException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The user stream function (fn:input) and the tig functions of tig_functions.xml, called through
 * the engine.
 */
class ExtendedFunctionRegistrationTest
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

	private static ByteArrayInputStream stream()
	{
		return new ByteArrayInputStream("<doc><item>a</item><item>b</item></doc>".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void streamReferencesCallFnInputWhateverTheDefaultFunctionNamespace() throws Exception
	{
		// input(1, 'text/xml') parses the first passed stream as XML, and [2] selects the second
		// item.
		assertEquals("<item>b</item>", s_engine.xquery("input(1, 'text/xml')/doc/item[2]", stream()));
		// With the default function namespace set to urn:x, $1 still refers to stream 1; fn:count
		// is written with its prefix.
		assertEquals("2", s_engine.xquery("declare default function namespace 'urn:x'; fn:count($1//item)", stream()));
		// Only stream 1 is passed in.
		assertThrows(QueryIOException.class, () -> s_engine.xquery("$2", stream()));
	}

	@Test
	void tigFunctionsAreRegisteredUnderTheTigNamespace() throws Exception
	{
		// The first signature is fn:node-name's, written as an external function declaration.
		assertEquals("declare function fn:node-name($arg as node()?) as xs:QName? external;",
			s_engine.xquery("tig:list-function-signatures()[1]"));
		// There is one signature for each arguments element that list-functions reports.
		assertEquals("true", s_engine.xquery("count(tig:list-function-signatures()) = count(tig:list-functions()/*/arguments)"));
		// A namespace with no registered module gives an empty sequence, which serializes as an
		// empty string.
		assertEquals("", s_engine.xquery("tig:list-function-signatures('urn:no-module')"));
	}

	@Test
	void fnExtensionsOfTheStringAndDateHelpers() throws Exception
	{
		// newline() returns the platform line separator.
		assertEquals(System.getProperty("line.separator"), s_engine.xquery("newline()"));
		assertEquals("true", s_engine.xquery("local-timezone() instance of xdt:dayTimeDuration"));
	}
}
