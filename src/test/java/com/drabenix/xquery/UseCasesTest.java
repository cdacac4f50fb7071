package com.drabenix.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.xquery.language.LanguageException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Use cases of the XMP kind over documents read with doc('file:...') and constructed data. */
class UseCasesTest
{
	private static XQueryEngine s_engine;
	private static String s_bib;
	private static String s_reviews;
	private static String s_nest;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception
	{
		Path bib = dir.resolve("bib.xml");
		Files.write(bib, ("<bib><book year=\"1994\"><title>TCP/IP Illustrated</title><author><last>Stevens</last>"
			+ "<first>W.</first></author><publisher>Addison-Wesley</publisher><price>65.95</price></book>"
			+ "<book year=\"2000\"><title>Data on the Web</title><author><last>Abiteboul</last><first>Serge</first></author>"
			+ "<author><last>Suciu</last><first>Dan</first></author><publisher>Morgan Kaufmann</publisher><price>39.95</price></book>"
			+ "<book year=\"1999\"><title>Digital TV</title><editor><last>Gerbarg</last><first>Darcy</first></editor>"
			+ "<publisher>Kluwer</publisher><price>129.95</price></book></bib>").getBytes(StandardCharsets.UTF_8));
		Path reviews = dir.resolve("reviews.xml");
		Files.write(reviews, ("<reviews><entry><title>Data on the Web</title><price>34.95</price></entry>"
			+ "<entry><title>TCP/IP Illustrated</title><price>65.95</price></entry></reviews>").getBytes(StandardCharsets.UTF_8));
		s_bib = "doc('" + bib.toUri() + "')";
		s_reviews = "doc('" + reviews.toUri() + "')";
		Path nest = dir.resolve("nest.xml");
		Files.write(nest, "<b><a><b/><l/></a></b>".getBytes(StandardCharsets.UTF_8));
		s_nest = "doc('" + nest.toUri() + "')";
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
	void selectionsJoinsAndAggregates() throws Exception
	{
		assertEquals("<book year=\"1994\"><title>TCP/IP Illustrated</title></book>", s_engine.xquery("for $b in " + s_bib
			+ "/bib/book where $b/publisher = 'Addison-Wesley' and $b/@year > 1991 return <book year=\"{ $b/@year }\">{ $b/title }</book>"));
		assertEquals("<p t=\"Data on the Web\" a=\"34.95\" b=\"39.95\"/>", s_engine.xquery("for $b in " + s_bib + "//book, $e in "
			+ s_reviews + "//entry where $b/title = $e/title and $b/price > $e/price "
			+ "return <p t=\"{ $b/title }\" a=\"{ $e/price }\" b=\"{ $b/price }\"/>"));
		assertEquals("39.95 129.95 235.85 3 78.61666666666666",
			s_engine.xquery("let $p := " + s_bib + "//price return (min($p), max($p), sum($p), count($p), avg($p))"));
		// Untyped values take part in arithmetic as doubles; order by a cast key, descending.
		assertEquals("131.9 Digital TV TCP/IP Illustrated Data on the Web", s_engine.xquery("(" + s_bib + "//book[1]/price * 2, for $b in "
			+ s_bib + "//book order by xs:decimal($b/price) descending return string($b/title))"));
	}

	@Test
	void orderByKeysOfAnyAtomicType() throws Exception
	{
		// fn:distinct-values returns xdt:anyAtomicType*: its values are ordered when compared.
		assertEquals("<a n=\"Abiteboul\"/><a n=\"Stevens\"/><a n=\"Suciu\"/>", s_engine.xquery("for $l in distinct-values("
			+ s_bib + "//author/last) order by $l return <a n=\"{ $l }\"/>"));
		assertEquals("2000 1999 1994", s_engine.xquery("for $y in distinct-values(" + s_bib + "//@year) order by $y descending return $y"));
		// Grouping: a let before two for clauses; the outer for clause orders the whole tuple stream.
		assertEquals("<g l=\"Stevens\"><title>TCP/IP Illustrated</title></g><g l=\"Suciu\"><title>Data on the Web</title></g>",
			s_engine.xquery("let $a := " + s_bib + "//author for $l in distinct-values($a/last), $f in distinct-values($a[last = $l]/first) "
			+ "where $l ne 'Abiteboul' order by $l, $f return <g l=\"{ $l }\">{ " + s_bib + "//book[author/last = $l]/title }</g>"));
		// Keys that can't be compared are still reported.
		assertThrows(Exception.class, () -> s_engine.xquery("for $v in distinct-values(('b', 1)) order by $v return $v"));
	}

	@Test
	void quantifiersOverEmptySequences() throws Exception
	{
		assertEquals("true false true false", s_engine.xquery("(every $x in () satisfies false(), some $x in () satisfies true(), "
			+ "every $b in " + s_bib + "//book satisfies $b/@year > 1990, some $b in " + s_bib + "//book satisfies $b/price > 200)"));
	}

	@Test
	void datesTypesAndConditionals() throws Exception
	{
		// A date difference folded while compiling needs no dynamic time zone.
		assertEquals("P28D true", s_engine.xquery("(xs:date('2005-03-01') - xs:date('2005-02-01'), "
			+ "xs:date('2004-05-12') < xs:date('2005-01-01'))"));
		assertEquals("int str date elem", s_engine.xquery("for $v in (1, 'a', xs:date('2004-01-01'), <e/>) return typeswitch ($v) "
			+ "case xs:integer return 'int' case xs:string return 'str' case xs:date return 'date' default return 'elem'"));
		assertEquals("cheap true", s_engine.xquery("(if (" + s_bib + "//book[2]/price > 60) then 'expensive' else 'cheap', "
			+ "data(" + s_bib + "//book[1]/@year) instance of xs:untypedAtomic)"));
	}

	@Test
	void axesAndParentSteps() throws Exception
	{
		// Each parent step in a chain moves one level up.
		assertEquals("b", s_engine.xquery("let $x := <r><b><a><l/></a></b></r> return name($x//l/parent::a/parent::b)"));
		// A second parent step with a kind test or wildcard, and one whose parent has a later
		// same-named descendant, still finds the grandparent.
		assertEquals("b b b 1", s_engine.xquery("let $d := " + s_nest + " return (name($d//l/../..), "
			+ "name($d//l/parent::*/parent::*), name($d//l/parent::node()/parent::node()), count($d//l/parent::a/parent::b))"));
		// The engine compiles no following/preceding axes and says so.
		LanguageException e = assertThrows(LanguageException.class,
			() -> s_engine.xquery("let $x := <r><a/><a/></r> return $x/a[1]/following-sibling::a"));
		assertTrue(e.getMessage().contains("following-sibling"));
	}

	@Test
	void mixedNumericKeysAndCDataText(@TempDir Path dir) throws Exception
	{
		// Keys of integer, decimal, float and double types are promoted, whichever comes first.
		assertEquals("7 2 1.5 1 0.5", s_engine.xquery("for $x in (1, 1.5, 2e0, xs:float(0.5), 7) order by $x descending return $x"));
		// A CDATA section inside an element is text of the document's string value.
		Path c = dir.resolve("cdata.xml");
		Files.write(c, "<r><a><![CDATA[p]]></a><b>x<![CDATA[y]]></b></r>".getBytes(StandardCharsets.UTF_8));
		assertEquals("pxy", s_engine.xquery("string(doc('" + c.toUri() + "'))"));
		// So is one in a constructed element, and it is a text node.
		assertEquals("xab true", s_engine.xquery("(string(<e>x<![CDATA[ab]]></e>), <e><![CDATA[ab]]></e>/node() instance of text())"));
	}

	@Test
	void nodeStepItemsAtomizedOneByOne(@TempDir Path dir) throws Exception
	{
		// Each item of a node() step, of any kind, is atomized itself, not its parent or the root.
		assertEquals("1 t c", s_engine.xquery("for $n in <x><a>1</a>t<!--c--></x>/node() return string($n)"));
		assertEquals("1 t 1 1 t", s_engine.xquery("let $d := <r><x><a>1</a>t</x></r> return (for $n in $d/x/node() return string($n), "
			+ "for $n in $d/x//node() return string($n))"));
		assertEquals("TCP/IP Illustrated|StevensW.|Addison-Wesley|65.95", s_engine.xquery("string-join(for $n in " + s_bib
			+ "/bib/book[1]/node() return string($n), '|')"));
		Path t = dir.resolve("t.txt");
		Files.write(t, "plain words".getBytes(StandardCharsets.UTF_8));
		assertEquals("plain words", s_engine.xquery("for $n in doc('" + t.toUri() + "', 'text/plain')/node() return string($n)"));
		assertEquals("1", s_engine.xquery("for $n in <x><a>1</a></x>/node() return $n cast as xs:string"));
	}

	@Test
	void namespaceDeclarationsAreNoNodeStepItems(@TempDir Path dir) throws Exception
	{
		// A namespace declaration is no child or descendant of its element: node() steps skip it.
		assertEquals("1 4", s_engine.xquery("(count(<r xmlns:p=\"urn:p\"><a/></r>/node()), "
			+ "count(<r xmlns:p=\"urn:p\"><a/>t<!--c--><?pi x?></r>/node()))"));
		Path f = dir.resolve("ns.xml");
		Files.write(f, "<r xmlns:p=\"urn:p\" xmlns=\"urn:d\"><a/></r>".getBytes(StandardCharsets.UTF_8));
		String d = "doc('" + f.toUri() + "')";
		assertEquals("1 a 2 1 2 2", s_engine.xquery("(count(" + d + "/*/node()), for $n in " + d + "/*/node() return node-name($n), count("
			+ d + "//node()), count(" + d + "/*/descendant::node()), count(" + d + "/*/descendant-or-self::node()), count(" + d + "/descendant::node()))"));
	}

	@Test
	void flworSequencesAndAggregates() throws Exception
	{
		// subsequence: an infinite or NaN bound, and a singleton before the start or past the end.
		assertEquals("2 3|1 2 3||", s_engine.xquery("string-join((string-join(for $i in subsequence((1,2,3), 2, xs:double('INF')) return string($i), ' '), "
			+ "string-join(for $i in subsequence((1,2,3), 1, 1e0 div 0) return string($i), ' '), string(subsequence((1,2,3), 0e0 div 0)), "
			+ "string(subsequence(5, 0, 1))), '|')"));
		// idiv with a decimal or double literal beside a run-time operand; a folded decimal idiv by zero.
		assertEquals("1 3", s_engine.xquery("let $n := count(" + s_bib + "//book) return ($n idiv 2.0, 10e0 idiv $n)"));
		assertTrue(assertThrows(TLException.class, () -> s_engine.xquery("10.0 idiv 0")).getMessage().contains("FOAR0001"));
		// A double divided by an integer zero is INF, not a division error.
		assertEquals("INF", s_engine.xquery("let $n := count(" + s_bib + "//book) return xs:double($n) div 0"));
		// A constant order key after the first is dropped, not a compile failure.
		assertEquals("a b", s_engine.xquery("for $x in ('b', 'a') order by $x, 1 descending return $x"));
		// distinct-values: 0, 0e0 and -0e0 are one value.
		assertEquals("1", s_engine.xquery("count(distinct-values((0e0, -0e0, 0)))"));
		// A NaN after another value is still the NaN seen before.
		assertEquals("NaN 1", s_engine.xquery("distinct-values((xs:double('NaN'), 1, xs:double('NaN')))"));
		// A numeric predicate read from a for-bound node selects that position for every item.
		assertEquals("20 30", s_engine.xquery("let $d := <r><a>2</a><a>3</a></r> for $a in $d/a return (10,20,30)[xs:integer($a)]"));
		// A numeric predicate that may hold several items is still a position test.
		assertEquals("20", s_engine.xquery("let $s := (1, 2) return (10, 20, 30)[$s[. = 2]]"));
		// subsequence of a single item from a NaN start (no length) is empty; from -INF it is the item.
		assertEquals("|3", s_engine.xquery("let $n := count(" + s_bib + "//book) return concat(string(subsequence($n, 0e0 div 0)), '|', "
			+ "string(subsequence($n, -1e0 div 0)))"));
		// last() of a parenthesized path over a constructed node counts the whole path, per for item too.
		assertEquals("<b>z</b><b>y</b><b>q</b>", s_engine.xquery("let $d := <r><b>x</b><b>y</b><b>z</b></r> return (($d/b)[last()], "
			+ "($d/b)[last() - 1], for $x in (<r><b>p</b><b>q</b></r>) return ($x/b)[last()])"));
		// subsequence of several items from a start at or below -2^30 (no length) takes them all; a NaN start none.
		assertEquals("1 2 3|1 2 3|", s_engine.xquery("let $n := count(" + s_bib + "//book) return string-join((string-join(for $i in "
			+ "subsequence((1,2,$n), -1e0 div 0) return string($i), ' '), string-join(for $i in subsequence((1,2,$n), -1e9 * $n) "
			+ "return string($i), ' '), string(subsequence((1,2,$n), 0e0 div 0))), '|')"));
		// last() over a for's inner sequence is counted afresh per item, after an empty one too.
		assertEquals("3 2 1 2 3 1 2", s_engine.xquery("(for $i in (3, 0, 2) return (1 to $i)[last()], "
			+ "for $i in (3, 2) return (1 to $i)[last() < 5])"));
		// last() of a path over several constructed nodes counts the b of each, an empty one first or last too.
		assertEquals("<b>3</b><b>2</b><b>1</b><b>1</b>", s_engine.xquery("let $d := (<r><b>1</b></r>, <r><b>2</b><b>3</b></r>) return "
			+ "(($d/b)[last()], ($d/b)[last() - 1], ((<r/>, <r><b>1</b></r>)/b)[last()], ((<r><b>1</b></r>, <r/>)/b)[last()])"));
	}
}
