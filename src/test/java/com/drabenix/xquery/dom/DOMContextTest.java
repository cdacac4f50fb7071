package com.drabenix.xquery.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.update.NodeCaptureSequence;
import com.drabenix.xquery.update.NodeFilter;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Queries over a DOM node given as the context item.
 */
class DOMContextTest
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
	static void stop() throws Exception
	{
		s_engine.shutdown();
	}

	private static Document parse(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	@Test
	void elementContextIsANodeWithTheStringValueOfItsDescendants() throws Exception
	{
		Element root = parse("<r>hi<a>x<b>y</b></a></r>").getDocumentElement();
		// The string value of an element joins all its descendant text, for "." (read with its
		// typed value) and for a step (stored atomized).
		assertEquals("hixy", s_engine.xquery("string(.)", root));
		assertEquals("xy<a>x<b>y</b></a>", s_engine.xquery("(string(a), a)", root));
		// The context item is typed as a node, so it may start a path.
		assertEquals("<a>x<b>y</b></a>", s_engine.xquery("./a", root));
		assertEquals("a b", s_engine.xquery(".//*/name()", root));
		// The given node is the root of what the query sees: "/" is the element itself.
		assertEquals("2", s_engine.xquery("count(//*)", root));
	}

	@Test
	void documentContextIsTheRoot() throws Exception
	{
		Document document = parse("<r>hi<a>x<b>y</b></a></r>");
		assertEquals("3", s_engine.xquery("count(//*)", document));
		assertEquals("xy", s_engine.xquery("string(/r/a)", document));
	}

	@Test
	void pathsOverADocumentReachEveryKindOfNode() throws Exception
	{
		Document document = parse("<r><p>a<b>b</b>c<!--k--></p><p>d</p><i t='1'>x</i><i>y</i></r>");
		// Two // paths (their shared steps keep their axes); an atomized step under an attribute predicate.
		assertEquals("1 2 x", s_engine.xquery("(count(//b), count(//i), data(/r/i[@t]))", document));
		// Every text child of each step, and of a step's single match; comments; node() takes every kind.
		assertEquals("a|c|d a|c 1 4", s_engine.xquery("(string-join(/r/p/text(), '|'), string-join(/r/p[1]/text(), '|'), "
			+ "count(//comment()), count(/r/p[1]/node()))", document));
		// An attribute's parent is its element.
		assertEquals("i", s_engine.xquery("name(//@t/..)", document));
		// The namespaces in scope include those declared on the ancestors.
		assertEquals("p,xml urn:p", s_engine.xquery("let $a := /r/a return (string-join(for $p in in-scope-prefixes($a) "
			+ "order by $p return $p, ','), namespace-uri-for-prefix('p', $a))", parse("<r xmlns:p='urn:p'><a/></r>")));
	}

	@Test
	void nodeArrayContextYieldsEveryNode() throws Exception
	{
		Element root = parse("<r><i>a</i><i>b</i></r>").getDocumentElement();
		Node[] items = { root.getFirstChild(), root.getLastChild() };
		// "." is typed as one item, so a per-node loop goes through a step over it.
		assertEquals("a,b", s_engine.xquery("string-join(for $n in ./self::node() return string($n), ',')", items));
		assertEquals("<x><i>a</i></x><x><i>b</i></x>", s_engine.xquery("for $n in . return <x>{$n}</x>", items));
	}

	@Test
	void nodeIteratorPositionCountsEachNodeInDocumentOrder() throws Exception
	{
		RootDOMSequence sequence = new RootDOMSequence(DefaultSystemContext.getInstance(), null,
			new Node[] { parse("<r x='1'><a>1</a><b/></r>").getDocumentElement() });
		sequence.next();
		NodeIterator iterator = sequence.getIterator();
		NodeCaptureSequence capture = new NodeCaptureSequence();
		capture.setFilter(NodeFilter.ALL_FILTER);
		StringBuilder positions = new StringBuilder();
		while (iterator.nextNode(capture)) {
			positions.append(iterator.getPosition()).append(' ');
		}
		// r, @x, a, its text and b
		assertEquals("1 2 3 4 5 ", positions.toString());
	}
}
