package com.drabenix.xquery.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.xquery.XQueryEngine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The replacement string of fn:replace: literal text, escapes and group references. fn:replace
 * is evaluated at compile time when its arguments are literals (FNReplace.simplify).
 */
class RegExpTest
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
	void replacementKeepsLiteralTextEscapesAndGroups() throws Exception
	{
		assertEquals("xabcx", s_engine.xquery("fn:replace('xax', 'a', 'abc', '')"));
		// With groups (a) and (b) on "ab", $2 is "b" and $1 is "a", so "$2$1$2-$1" gives "bab-a".
		assertEquals("bab-a", s_engine.xquery("fn:replace('ab', '(a)(b)', '$2$1$2-$1', '')"));
		// The replacement text is \$1\\. The escaped dollar stays a literal "$1" and the escaped
		// backslash becomes one backslash, so "a" turns into "$1\".
		assertEquals("x$1\\y", s_engine.xquery("fn:replace('xay', 'a', '\\$1\\\\', '')"));
	}
}
