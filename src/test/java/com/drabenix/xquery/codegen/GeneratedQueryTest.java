package com.drabenix.xquery.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabenix.error.XQueryUpdateException;
import com.drabenix.xquery.XQueryEngine;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each query is compiled into a plan whose generated class is loaded and run.
 */
class GeneratedQueryTest
{
	private static XQueryEngine s_engine;

	@BeforeAll
	static void start() throws Exception
	{
		// One engine is started once and shared by every test in the class.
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
		// $j takes 2, 4 and 6. The where clause drops 2, and the items are written
		// space-separated.
		assertEquals("4 6", s_engine.xquery("for $i in (1, 2, 3) let $j := $i * 2 where $j > 2 return $j"));
	}

	@Test
	void recursiveFunctionCalls() throws Exception
	{
		// 5 × 4 × 3 × 2 × 1 = 120. Below, f(3) = 6 and f(2) = 2, and g(2) yields <a>1</a><a>2</a>,
		// whose data is 1 2.
		assertEquals("120", s_engine.xquery("declare function local:f($n as xs:integer) as xs:integer "
			+ "{ if ($n le 1) then 1 else $n * local:f($n - 1) }; local:f(5)"));
		// A call left as a call (recursive) whose result is atomized reads it back as typed values.
		assertEquals("6 true", s_engine.xquery("declare function local:f($n) "
			+ "{ if ($n le 1) then 1 else $n * local:f($n - 1) }; (local:f(3), sum(local:f(2)) = 2)"));
		// An atomized recursive call returning nodes is not composed straight into the output.
		assertEquals("1 2<a>1</a><a>2</a>", s_engine.xquery("declare function local:g($n) as element()* "
			+ "{ if ($n le 0) then () else (local:g($n - 1), <a>{$n}</a>) }; (data(local:g(2)), local:g(2))"));
	}

	@Test
	void constructorsStoreComputedContent() throws Exception
	{
		// 1 + 1 gives the attribute 2, and the items of 1 to 3 become text separated by spaces.
		assertEquals("<a x=\"2\">1 2 3<!--c--></a>",
			s_engine.xquery("<a x=\"{1 + 1}\">{for $i in 1 to 3 return $i}<!--c--></a>"));
		// Boundary whitespace goes unless declared preserved; whitespace next to text stays.
		assertEquals("<a><b/> &amp; x</a>", s_engine.xquery("<a> <b/> &amp; {'x'} </a>"));
		// With boundary space preserved, the space before <b/> is kept.
		assertEquals("<a> <b/></a>", s_engine.xquery("declare boundary-space preserve; <a> <b/></a>"));
		// Namespace declaration attributes bind the prefixes of the names inside.
		assertEquals("<p:a xmlns:p=\"urn:p\"><p:b/></p:a>", s_engine.xquery("<p:a xmlns:p=\"urn:p\"><p:b/></p:a>"));
		assertEquals("<e n=\"v\"/>", s_engine.xquery("element e { attribute { 'n' } { 'v' } }"));
		// Parts of an attribute value are joined as they stand; one enclosed expression's items take spaces.
		assertEquals("<a b=\"x1 2y3\"/>", s_engine.xquery("<a b=\"x{1, 2}y{3}\"/>"));
		// The xml prefix is predeclared, and never declared again in the output.
		assertEquals("<a xml:lang=\"en\"/>en", s_engine.xquery("let $a := <a xml:lang=\"en\"/> return ($a, string($a/@xml:lang))"));
	}

	@Test
	void typeswitchTestsEachCaseInTurn() throws Exception
	{
		// Cases are tried in order, so an xs:integer stops at the first case. The bound $s returns
		// the string itself.
		String q = "declare variable $v external; typeswitch ($v) case xs:integer return 1 "
			+ "case xs:decimal return 4 case $s as xs:string return $s default return 3";
		assertEquals("abc", s_engine.xquery(q, new String[] {"v", "xs:string", "abc"}));
		assertEquals("4", s_engine.xquery(q, new String[] {"v", "xs:decimal", "2.5"}));
		// xs:double matches neither numeric case and falls to the default.
		assertEquals("3", s_engine.xquery(q, new String[] {"v", "xs:double", "1"}));
		// The element is not atomized by typeswitch, so it matches no atomic case.
		assertEquals("i s d", s_engine.xquery("for $v in (1, 'a', <e/>) return typeswitch ($v) "
			+ "case xs:integer return 'i' case xs:string return 's' default return 'd'"));
	}

	@Test
	void castableAtomizesItsOperand() throws Exception
	{
		// The elements are atomized to "1", which is castable, and "x", which is not.
		assertEquals("true false", s_engine.xquery("(<a>1</a> castable as xs:integer, <a>x</a> castable as xs:integer)"));
		assertEquals("true", s_engine.xquery("declare variable $v external; $v castable as xs:integer",
			new String[] {"v", "xs:string", "12"}));
	}

	@Test
	void anUpdateForTakesALockOnItsTarget(@TempDir Path dir) throws Exception
	{
		// JUnit's temporary directory is removed after the test.
		Path doc = dir.resolve("d.xml");
		Files.write(doc, "<r><a/></r>".getBytes(StandardCharsets.UTF_8));
		// The lock reaches the update processor, which cannot lock nodes of a file document.
		assertThrows(XQueryUpdateException.class, () -> s_engine.xquery("update for $e in doc('" + doc.toUri()
			+ "')/r/* lock pessimistic $e return rename $e as 'x'"));
		// The failed update leaves the file byte for byte as written.
		assertEquals("<r><a/></r>", new String(Files.readAllBytes(doc), StandardCharsets.UTF_8));
	}

	@Test
	void textStepsSelectTheTextChildrenOfEachContextNode(@TempDir Path dir) throws Exception
	{
		String d = "let $d := document{<r>x<a/>y</r>} return ";
		// A text step selects below its context node, never the context itself nor text of another context.
		assertEquals("2 0 0 0", s_engine.xquery(d + "for $n in $d//node() return count($n/text())"));
		// The predicate applies per parent, so r's first text child is x.
		assertEquals("x", s_engine.xquery(d + "$d//text()[1]"));
		assertEquals("xy", s_engine.xquery(d + "$d//text()[position() > 0]"));
		// A descendant text step from the document root reaches every level.
		assertEquals("2", s_engine.xquery(d + "count($d/descendant::text())"));
		// descendant::text() from the root gives x then y, and last() picks y.
		assertEquals("y", s_engine.xquery(d + "$d/descendant::text()[last()]"));
		assertEquals("1 1", s_engine.xquery("let $d := document{<r><a><!--c--><?p i?></a></r>} return "
			+ "(count($d/descendant::comment()), count($d/descendant::processing-instruction()))"));
		// A text node has no children of its own.
		assertEquals("", s_engine.xquery(d + "$d/r/text()/text()"));
		// A document read straight from a file is filtered too.
		Path doc = dir.resolve("t.xml");
		Files.write(doc, "<r>x<a>z</a>y</r>".getBytes(StandardCharsets.UTF_8));
		assertEquals("xzy", s_engine.xquery("doc('" + doc.toUri() + "')/descendant::text()"));
		// The document node's only child is r, so it has no text children.
		assertEquals("", s_engine.xquery("doc('" + doc.toUri() + "')/child::text()"));
	}

	@Test
	void positionalStepsUnderARecursiveContext() throws Exception
	{
		// Each node of descendant-or-self gets its own children, also those the queue passed for an outer node.
		String d = "let $d := document{<r><a><b/></a><c/></r>} return ";
		// descendant-or-self yields the document, r, a, b and c. Their element children are r; a
		// and c; b; none; none.
		assertEquals("r a c b", s_engine.xquery(d
			+ "for $n in $d/descendant-or-self::node() return for $x in $n/* return name($x)"));
		// The first element child of the document, r and a is r, a and b respectively.
		assertEquals("r a b", s_engine.xquery(d + "for $n in $d//*[1] return name($n)"));
		// x is r's first text child and z is a's.
		assertEquals("xz", s_engine.xquery("let $d := document{<r>x<a>z</a>y</r>} return $d//text()[1]"));
		// A position test past the items of a context ends that context's loop (here a has none).
		assertEquals("c", s_engine.xquery("let $d := document{<r><a/><c/></r>} return "
			+ "for $n in $d/descendant-or-self::node() return for $x in $n/*[position() > 1] return name($x)"));
		// The children of r are a and c. a has none and c drops x, leaving y z.
		assertEquals("y z", s_engine.xquery("let $d := document{<r><a/><c><x/><y/><z/></c></r>} return "
			+ "for $n in $d/r/* return $n/*[position() != 1]/name()"));
	}
}
