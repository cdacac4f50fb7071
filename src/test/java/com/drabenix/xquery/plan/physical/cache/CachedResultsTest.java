package com.drabenix.xquery.plan.physical.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.xquery.XQueryEngine;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Intermediate results the generated code keeps in the in-memory cache (a let-bound sequence used
 * more than once, constructed nodes read by path, the tuples an order by reorders) and reads back.
 */
class CachedResultsTest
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
	void aSequenceUsedMoreThanOnceIsReadBackFromTheCache(@TempDir Path directory) throws Exception
	{
		final Path file = directory.resolve("doc.xml");
		Files.writeString(file, "<r><a>1</a><b>2</b></r>");
		final String doc = "doc('" + file.toUri() + "')";

		assertEquals("2<b>2</b><a>1</a><b>2</b>12", s_engine.xquery("let $x := " + doc + "/r/* return (count($x), $x[2], $x, $x/text())"));
		assertEquals("<b>2</b><a>1</a>", s_engine.xquery("let $c := <z>{" + doc + "/r/*}</z> return ($c/b, $c/a)"));
		// comments and processing instructions read by path keep their kind
		assertEquals("<!--c--><?p q?>true", s_engine.xquery("let $x := (<e><!--c--></e>, <e><?p q?></e>) "
			+ "return ($x/comment(), $x/processing-instruction(), $x/comment() instance of comment())"));
		// thousands of nodes fill more than one cache buffer
		assertEquals("<i>2999</i>3000", s_engine.xquery("let $s := for $i in 1 to 3000 return <i>{$i}</i> return ($s[2999], count($s))"));
	}

	@Test
	void computedValuesFirstReadWithAPredicateAreReadWholeLater() throws Exception
	{
		final String let = "let $x := for $i in 1 to 5 return $i * 2 return ";
		assertEquals("4 6", s_engine.xquery(let + "($x[2], $x[3])"));
		assertEquals("2 5", s_engine.xquery(let + "($x[1], count($x))"));
		assertEquals("4 2 4 6 8 10", s_engine.xquery(let + "($x[2], $x)"));
		assertEquals("a a b c", s_engine.xquery("let $x := for $s in ('c','a','b') order by $s return $s return ($x[1], $x)"));
	}

	@Test
	void aBinaryOfMoreThan64KBytesIsReadBackWhole() throws Exception
	{
		// 66000 bytes in one chunk
		assertEquals("true", s_engine.xquery("import module namespace b = 'xquery:modules:binary'; "
			+ "declare variable $s := string-join(for $i in 1 to 22000 return 'QUJD', ''); "
			+ "let $x := for $i in 1 to 2 return b:base64-decode($s) return b:base64-encode($x[2]) eq $s"));
	}

	@Test
	void anOrderByReordersTheCachedTuples() throws Exception
	{
		assertEquals("3 2 1", s_engine.xquery("for $i in (3, 1, 2) order by $i descending return $i"));
		assertEquals("<a k=\"1\"/><a k=\"2\"/>", s_engine.xquery("for $e in (<a k='2'/>, <a k='1'/>) order by $e/@k return $e"));
	}
}
