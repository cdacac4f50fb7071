package com.drabenix.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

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
		assertEquals("1 2 3", s_engine.xquery("declare variable $v external; for $i in $v order by $i return $i",
			new String[] {"v", "xs:integer*", "3\u00001\u00002"}));
		String f = "declare function local:c($n as node(), $d) { if ($d = 0) then name($n) else local:c($n, $d - 1) }; ";
		assertEquals("a p:a p:x", s_engine.xquery(f + "local:c(<a/>, 0), local:c(<p:a xmlns:p=\"urn:p\"/>, 1), "
			+ "local:c(<a p:x=\"1\" xmlns:p=\"urn:p\"/>/@*, 0)"));
		// Declarations of one name with different arities are signatures of one function.
		assertEquals("1 3", s_engine.xquery("declare function local:f($a) { $a }; declare function local:f($a, $b) { $a + $b }; "
			+ "local:f(1), local:f(1, 2)"));
		// Predicates over the parameters of a function that is not inlined: a child's value or name, an
		// attribute's name under an atomizing call, a later item of a filtered sequence.
		assertEquals("2 2 8 3", s_engine.xquery("declare function local:p($e, $s, $d) { if ($d = 0) then ($e/*[. = '2']/string(), "
			+ "$e/*[name() = 'b']/string(), string($e/@*[name() = 'y']), data($s[. > 1])) else local:p($e, $s, $d - 1) }; "
			+ "local:p(<r y='8'><a>1</a><b>2</b></r>, (1, 3), 1)"));
	}

	@Test
	void aFunctionThatIsNotInlinedTakesSevenParameters() throws Exception
	{
		assertEquals("7", s_engine.xquery("declare function local:f($a, $b, $c, $d, $e, $f, $g) { if ($a = 0) then $b + $g "
			+ "else local:f($a - 1, $b, $c, $d, $e, $f, $g) }; local:f(2, 1, 2, 3, 4, 5, 6)"));
	}

	@Test
	void aComputedNamespaceTakesItsUriFromASequence() throws Exception
	{
		assertEquals("<e xmlns:p=\"urn:p\">1</e>", s_engine.xquery("element e { namespace p "
			+ "{for $u in ('urn:p', 'urn:q') where $u = 'urn:p' return $u}, 1 }"));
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
		// A member that is itself a sequence (constant, or a variable over one) is read through a view of its own.
		assertEquals("10 x 10 1 10 2 10", s_engine.xquery("for $n in (10, \"x\", <n>10</n>) return data($n), "
			+ "for $i in (1, 2) return for $n in ($i, <n>10</n>) return data($n)"));
		// An inner for reads the atomic outer item anew on each of its passes.
		assertEquals("3 3 2 2", s_engine.xquery("for $v in (3, <a>2</a>), $w in (2, 1) return data($v)"));
		// fn:data() of an if atomizes the branch taken.
		assertEquals("10 11", s_engine.xquery("for $x in (1, 2) return data(if ($x = 1) then 10 else <n>11</n>)"));
		// An attribute item next to an element is atomized in its own right.
		assertEquals("1 2 10 1", s_engine.xquery("for $n in <a x=\"1\"><b>2</b></a>/(@x, b) return data($n), "
			+ "for $n in (<n>10</n>, <a x=\"1\"/>/@x) return data($n)"));
		// A for over an if with an atomic and a node branch reads the item bound, without restarting the if.
		assertEquals("10 11 1 1", s_engine.xquery("for $x in (1, 2) return for $v in (if ($x = 1) then 10 else <n>11</n>) return data($v), "
			+ "for $x in (1, 2) return for $v in (if ($x = 1) then 10 else <n>11</n>) return count($v)"));
		// An aggregate over an if with an integer and an untyped branch adds the untyped values as doubles.
		assertEquals("7 10", s_engine.xquery("for $x in (1, 2) return sum(if ($x = 2) then 10 else <r><b>3</b><b>4</b></r>/b)"));
		// A sum over an if of single items takes the item, with no empty test's value left on the stack.
		assertEquals("2 1.5", s_engine.xquery("for $x in (1, 2) return sum(if ($x = 2) then 1.5 else 2)"));
		// A text, comment or other child picked by a text() or node() step is atomized in its own right too.
		assertEquals("10 t 10 t 2 k", s_engine.xquery("for $n in (<n>10</n>, <a>t<c>2</c><!--k--></a>/text()) return data($n), "
			+ "for $n in (<n>10</n>, <a>t<c>2</c><!--k--></a>/node()) return data($n)"));
		// A document of a literal URI in a branch another iteration skips is read again from its cache (it looped).
		Path doc = Files.createTempFile("branch", ".xml");
		Files.writeString(doc, "<r><b>3</b><b>4</b></r>");
		try {
			assertEquals("1 1 1", assertTimeoutPreemptively(Duration.ofSeconds(20), () -> s_engine.xquery(
				"for $i in 1 to 3 return count(if ($i = 2) then <x/> else doc('" + doc.toUri() + "')/r)")));
		}
		finally {
			Files.delete(doc);
		}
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
		// A constructor inside an enclosed expression leaves the enclosing element's declarations in scope.
		assertEquals("<a xmlns=\"urn:a\"><b/><c/></a>", s_engine.xquery("<a xmlns=\"urn:a\">{<b/>}<c/></a>"));
		// The nearest declaration of a prefix binds it; an undeclared default namespace has no URI.
		assertEquals("urn:b true", s_engine.xquery("(namespace-uri-for-prefix('p', <a xmlns:p=\"urn:a\"><b xmlns:p=\"urn:b\"><c/></b></a>/b/c), "
			+ "empty(namespace-uri-for-prefix('', <a xmlns=\"urn:a\"><b xmlns=\"\"/></a>/b)))"));
	}

	@Test
	void constructorsNamespacesAndNodeIdentity() throws Exception
	{
		Path doc = Files.createTempFile("content", ".xml");
		Files.writeString(doc, "<r><a>one<b>two</b></a></r>");
		try {
			// Adjacent atomics are joined by one space, but not across a node a path selects.
			assertEquals("<x>z<b>two</b>y</x>", s_engine.xquery("<x>{\"z\", doc('" + doc.toUri() + "')/r/a/b, \"y\"}</x>"));
			// The same for the atomics a function that is not inlined gives.
			assertEquals("<x>1 a<y/>z 2</x>", s_engine.xquery("declare function local:r($n) { if ($n = 0) then (1, 'a', <y/>, 'z', 2) "
				+ "else local:r($n - 1) }; <x>{local:r(1)}</x>"));
			// Each enclosed expression starts without a space, though its text merges with the one before.
			assertEquals("<x>1 21 2</x>", s_engine.xquery("<x>{(1,2)}{(1,2)}</x>"));
			// Atomics of a function that is not inlined join the atomics around them into one text node.
			assertEquals("<x>0 1 1 2</x>1", s_engine.xquery("declare function local:r($n as xs:integer) as xs:integer* "
				+ "{ if ($n = 0) then () else (local:r($n - 1), $n) }; <x>{0, for $i in 1 to 2 return local:r($i)}</x>, "
				+ "count(<x>{local:r(3)}</x>/text())"));
			// A text node joins the atomic before it with no space.
			assertEquals("<x>zoney</x>", s_engine.xquery("<x>{\"z\", <a>one</a>/text(), \"y\"}</x>"));
			// A literal bound to an untyped parameter is enclosed as constant content is.
			assertEquals("<a>x1y</a><e>1</e><a>1<b>two</b></a>", s_engine.xquery("declare function local:v($n, $m) "
				+ "{ <a>x{$n}y</a>, element e {$n}, <a>{$n}{$m}</a> }; local:v(1, doc('" + doc.toUri() + "')/r/a/b)"));
			// The typed value of a comment is an xs:string.
			assertEquals("true", s_engine.xquery("data(comment {\"c\"}) instance of xs:string"));
			// Constant comment and processing-instruction constructors are checked under the default version.
			String[][] errors = {{"comment {'a--b'}", "XQDY0072"}, {"processing-instruction p {'a?>b'}", "XQDY0026"},
				{"processing-instruction xml {'x'}", "XQDY0064"}};
			for (String[] q : errors) {
				TLException e = assertThrows(TLException.class, () -> s_engine.xquery(q[0]), q[0]);
				assertTrue(e.getMessage().contains(q[1]), e.getMessage());
			}
		}
		finally {
			Files.delete(doc);
		}
	}

	@Test
	void stringFunctionsAndCasts() throws Exception
	{
		Path doc = Files.createTempFile("strings", ".xml");
		Files.writeString(doc, "<r><a x=\"2\">hello</a></r>");
		String ci = "'http://www.tigerlogic.com/collation/codepoint/case-insensitive/'";
		try {
			String let = "let $s := string(doc('" + doc.toUri() + "')/r/a), $x := string(doc('" + doc.toUri() + "')/r/a/@x) return ";
			// Case-insensitive collation: an upper-case source tail in contains, an upper-case pattern tail in substring-after.
			assertEquals("true o", s_engine.xquery(let + "(contains(upper-case($s), 'ell', " + ci + "), substring-after($s, 'LL', " + ci + "))"));
			// An xs:duration made at run time compares with eq/ne.
			assertEquals("true false", s_engine.xquery(let + "(xs:duration(concat('P', $x, 'Y')) eq xs:duration('P24M'), "
				+ "xs:duration(concat('P', $x, 'Y')) ne xs:yearMonthDuration('P24M'))"));
			// encode-for-uri escapes all but RFC 3986's unreserved characters, each as its UTF-8 bytes
			// (DEL one byte, a surrogate pair four); escape-uri writes UTF-8 bytes too.
			assertEquals("hello%21%2A%27%28%29~%7F%F0%9D%84%9E hello%C3%A9", s_engine.xquery(let
				+ "(encode-for-uri(concat($s, \"!*'()~&#127;\uD834\uDD1E\")), escape-uri(concat($s, '\u00E9'), true()))"));
			// A start below one counts against the length, whatever the number type (run time, folded decimals).
			assertEquals("he h 12345 1", s_engine.xquery(let + "(substring($s, 0, 3), substring($s, xs:double($x) - 3, 3), "
				+ "substring('12345', -3.0), substring('12345', -1.0, 3))"));
			// An empty input folds as the zero-length string.
			assertEquals("false 1", s_engine.xquery("(matches((), 'a'), count(replace((), 'a', 'b')))"));
			// normalize-unicode gives NFC, its form trimmed and upper-cased; a folded unknown form is FOCH0003.
			assertEquals("233 104 233", s_engine.xquery(let + "(string-to-codepoints(normalize-unicode('e\u0301')), "
				+ "string-to-codepoints(normalize-unicode(concat(substring($s, 1, 1), 'e\u0301'), ' nfc ')))"));
			assertTrue(assertThrows(TLException.class, () -> s_engine.xquery("normalize-unicode('a', 'XYZ')")).getMessage().contains("FOCH0003"));
		}
		finally {
			Files.delete(doc);
		}
	}

	@Test
	void untypedAndMixedOperandsConvertItemByItem() throws Exception
	{
		Path doc = Files.createTempFile("mixed", ".xml");
		Files.writeString(doc, "<r><a x=\"2\">hello</a><n>12.50</n></r>");
		String d = "doc('" + doc.toUri() + "')/r";
		try {
			// General comparisons over untyped items next to integers (a literal on either side), over untyped
			// items on both sides (compared as strings), and over an integer next to a double.
			assertEquals("true true false false true false true", s_engine.xquery("(for $v in (" + d + "/n, 3) return "
				+ "($v > 5, 5 < $v), (" + d + "/n, 3) < (" + d + "/a/@x, 1), for $v in (3, 4.5e0) return 4.5 = $v)"));
			// castable as over a string next to an integer tries each item.
			assertEquals("false true true false", s_engine.xquery("for $v in ('x', 3, " + d + "/n, " + d + "/a) return $v castable as xs:decimal"));
			// A treat as element() the arithmetic atomizes; unary plus casts untyped items (a node or a parameter) to xs:double.
			assertEquals("13.5 12.5 true 12.5 true", s_engine.xquery("declare function local:p($x) { +$x }; ((" + d + "/n treat as element()) + 1, "
				+ "+" + d + "/n, (+" + d + "/n) instance of xs:double, local:p(" + d + "/n), local:p(3) instance of xs:integer)"));
			// Unary minus over an empty operand (folded, untyped at run time, a typed item after a value) is empty.
			assertEquals("0 0 -12.5", s_engine.xquery("(count(-()), count(-" + d + "/nope), for $i in (1, 2) return -" + d + "/n[$i]/xs:decimal(.))"));
			// Unary minus over a for of mixed numerics negates each item (by the common type, or dispatched per item); NaN keeps no sign.
			assertEquals("-1 -2.5 -1 NaN", s_engine.xquery("(for $x in (1, 2.5) return -$x, for $x in (1, xs:double('NaN')) return -$x)"));
			// A literal divisor folds only over integers: a double or decimal keeps its fraction, mod 0 is NaN,
			// 0 div a negative double is -0; a finite double idiv INF is 0 at run time.
			assertEquals("-1 -0.5 NaN -0 0.5 0", s_engine.xquery("(for $x in -xs:double(" + d + "/a/@x) * 0.75 return ($x idiv 1, $x mod 1, "
				+ "$x mod 0, 0 div $x), for $m in xs:decimal(" + d + "/n) div 5 return $m mod 1, for $x in xs:double(" + d + "/a/@x) return $x idiv (1 div 0e0))"));
			assertTrue(assertThrows(TLException.class, () -> s_engine.xquery("for $x in xs:double(" + d + "/a/@x) return (1 div 0e0) idiv $x"))
				.getMessage().contains("FOAR0002"));
		}
		finally {
			Files.delete(doc);
		}
	}

	@Test
	void durationArithmetic() throws Exception
	{
		// Numbers read from a document (run time): a fractional double factor and a decimal factor
		// past a double's precision, months rounded (decimal and double divisor), a duration
		// divided by an xs:double, seconds written without trailing zeros (millisecond and decimal forms).
		Path doc = Files.createTempFile("durations", ".xml");
		Files.writeString(doc, "<r><a x=\"2\">hello</a></r>");
		try {
			assertEquals("PT4.5S PT2.00000000000000000001S P2M P2M PT1.5S PT1.5S -PT0.5S", s_engine.xquery(
				"let $x := xs:integer(doc('" + doc.toUri() + "')/r/a/@x) return (xs:dayTimeDuration('PT3S') * ($x * 0.75e0), "
				+ "xs:dayTimeDuration('PT1S') * ($x + 0.00000000000000000001), xs:yearMonthDuration('P1Y') div ($x + 5), "
				+ "xs:yearMonthDuration('P1Y') div xs:double($x + 5), xs:dayTimeDuration('PT3S') div xs:double($x), "
				+ "xs:dayTimeDuration('PT3S') div $x, xs:dateTime('2000-01-01T00:00:01.5') - xs:dateTime(concat('2000-01-01T00:00:0', $x)))"));
			// avg of durations divides by the count without dropping the fraction (months rounded).
			assertEquals("PT1.5S P7M", s_engine.xquery("let $x := xs:integer(doc('" + doc.toUri() + "')/r/a/@x) return "
				+ "(avg((xs:dayTimeDuration('PT1S'), xs:dayTimeDuration('PT1S') * $x)), avg((xs:yearMonthDuration('P1Y'), xs:yearMonthDuration('P1M') * ($x - 1))))"));
			// A declared implicit time zone (a zone ID, at its offset in seconds) holds for values without one, folded or at run time.
			assertEquals("PT5H PT5H", s_engine.xquery("declare option implicit-timezone 'Etc/GMT+5'; let $x := doc('" + doc.toUri() + "')/r/a/@x return "
				+ "(xs:date('2020-01-01') - xs:date('2020-01-01Z'), xs:dateTime(concat('2020-01-0', $x, 'T00:00:00')) - xs:dateTime('2020-01-02T00:00:00Z'))"));
		}
		finally {
			Files.delete(doc);
		}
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
		// Unary plus is reported under its own operator.
		assertTrue(assertThrows(TLException.class, () -> s_engine.xquery("+'1'")).getMessage().contains("operator [+]"));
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
		// a variable read through a function; a variable cast through a positional filter; an
		// empty-sequence() return type.
		assertEquals("2 true", s_engine.xquery("declare function local:f($n) as xs:double "
			+ "{ if ($n > 0) then local:f($n - 1) else 2 }; local:f(2), local:f(1) instance of xs:double"));
		assertEquals("true", s_engine.xquery("declare variable $w as xs:double := 2; $w instance of xs:double"));
		assertEquals("2", s_engine.xquery("declare variable $w as xs:double := (2, 3)[. > 1][1]; "
			+ "declare function local:g() { $w }; local:g()"));
		assertEquals("true", s_engine.xquery("declare variable $w as xs:float := (2, 3)[1]; $w instance of xs:float"));
		assertEquals("0", s_engine.xquery("declare function local:f($n) as empty-sequence() { () }; count(local:f(1))"));
	}

	@Test
	void typeswitchAndDurationArithmetic() throws Exception
	{
		// A case whose type holds the bound type survives folding; a dead case's body is not typed.
		assertEquals("dec d", s_engine.xquery("(typeswitch (1) case xs:decimal return 'dec' default return 'x', "
			+ "typeswitch ('q') case $n as xs:integer return $n + 1 default return 'd')"));
		// An empty-sequence() case takes only the empty sequence.
		assertEquals("d e", s_engine.xquery("(typeswitch (1) case empty-sequence() return 'e' default return 'd', "
			+ "typeswitch (()) case empty-sequence() return 'e' default return 'd')"));
		// An arithmetic result empty at run time matches an optional type, not one that needs an item.
		assertEquals("true false", s_engine.xquery("let $r := <r><a>2</a></r> return "
			+ "(($r/a[3] * 2) instance of xs:integer?, ($r/a[3] * 2) instance of xs:integer)"));
		// A duration times a decimal: a variable factor on the right, a fraction not truncated; an untyped negation.
		assertEquals("PT1H30M PT2H P1Y6M -2", s_engine.xquery("(for $f in (1.5, 2) return xs:dayTimeDuration('PT1H') * $f, "
			+ "xs:yearMonthDuration('P1Y') * 1.5, -xs:untypedAtomic('2'))"));
	}

	@Test
	void integerZeroTimesADoubleIsADouble() throws Exception
	{
		// A literal 0 does not fold the product with a double to the integer 0: NaN stays NaN.
		assertEquals("NaN NaN true", s_engine.xquery("for $x in xs:double(string(<a>NaN</a>)) return "
			+ "(0 * $x, $x * 0, (0 * $x) instance of xs:double)"));
	}

	@Test
	void subtractingAnEmptyDateTimeIsEmpty() throws Exception
	{
		assertEquals("0 0", s_engine.xquery("let $t := xs:dateTime('2000-01-01T00:00:00') return "
			+ "(count(subtract-dateTimes-yielding-dayTimeDuration((), $t)), count(subtract-dateTimes-yielding-yearMonthDuration($t, ())))"));
	}

	@Test
	void roundingKeepsTheArgumentType() throws Exception
	{
		// With a precision an xs:integer stays an integer and an xs:decimal keeps its digits, folded or at run time.
		assertEquals("12300 12345678901234567.12", s_engine.xquery(
			"(round-half-to-even(12345, -2), round-half-to-even(12345678901234567.125, 2))"));
		assertEquals("12300 true 12345678901234567.12", s_engine.xquery("declare variable $x external; "
			+ "(round-half-to-even(12345, -$x), round-half-to-even(12345, -$x) instance of xs:integer, "
			+ "round-half-to-even(12345678901234567.125, $x))", new String[] {"x", "xs:integer", "2"}));
	}

	@Test
	void deepEqualComparesWholeTrees() throws Exception
	{
		// Attributes as an unordered set of the same size; children by position and depth.
		assertEquals("true false false", s_engine.xquery("(deep-equal(<a x='1' y='2'/>, <a y='2' x='1'/>), "
			+ "deep-equal(<a x='1'/>, <a x='1' y='2'/>), deep-equal(<x><a><b/></a><c/></x>, <x><a><b/><c/></a></x>))"));
	}

	@Test
	void deepEqualComparesMixedAtomicValues() throws Exception
	{
		// Types that do not compare give false; mixed numeric types are promoted; NaN equals NaN.
		assertEquals("false true true", s_engine.xquery("(deep-equal(1, '1'), deep-equal((1, 2), (1.0, 2e0)), "
			+ "deep-equal((1, number('x')), (1, number('y'))))"));
		// An untypedAtomic item compares as a string, as with eq.
		assertEquals("false true", s_engine.xquery("(deep-equal(xs:untypedAtomic('1'), 1), deep-equal(xs:untypedAtomic('a'), 'a'))"));
	}

	@Test
	void langTakesTheNearestXmlLang() throws Exception
	{
		// The nearest ancestor-or-self with an xml:lang decides, also past a node without one and before a sibling.
		assertEquals("true false true true", s_engine.xquery("(lang('fr', <a xml:lang='en'><b xml:lang='fr'/></a>/b), "
			+ "lang('en', <a xml:lang='en'><b xml:lang='fr'/></a>/b), <a xml:lang='en'><b/></a>/b/lang('EN'), "
			+ "lang('fr', <a xml:lang='en'><b xml:lang='fr-CA'/><c/></a>/b))"));
		// A match on one node does not carry over to the next node of a predicate.
		assertEquals("<y xml:lang=\"de\"/><p xml:lang=\"de\"/>", s_engine.xquery("<r xml:lang='en'><y xml:lang='de'/><p/><p xml:lang='de'/><p/></r>/*[lang('de')]"));
		Path doc = Files.createTempFile("lang", ".xml");
		Files.writeString(doc, "<r xml:lang=\"en\"><e xml:lang=\"fr-CA\"/><x/><y xml:lang=\"de\"/></r>");
		try {
			assertEquals("true false false true true", s_engine.xquery("let $d := doc('" + doc.toUri() + "') "
				+ "return (lang('fr', $d//e), lang('en', $d//e), lang('de', $d//x), lang('en', $d//x), lang('de', $d//y))"));
		}
		finally {
			Files.delete(doc);
		}
	}
}
