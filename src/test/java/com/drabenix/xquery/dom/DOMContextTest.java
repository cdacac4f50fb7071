package com.drabenix.xquery.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.xquery.XQueryEngine;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Queries over a DOM node given as the context item.
 */
class DOMContextTest
{
	@Test
	void contextNodeIsReadInTheModeTheCallerAsks() throws Exception
	{
		XQueryEngine engine = new XQueryEngine();
		engine.initialize();
		engine.startup();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader("<r>hi<a>x</a></r>")))
				.getDocumentElement();
			// The sequence's create() takes the axis before the input mode, as every caller passes them.
			assertEquals("hi", engine.xquery("string(.)", root));
			assertEquals("x<a>x</a>", engine.xquery("(string(a), a)", root));
		}
		finally
		{
			engine.shutdown();
		}
	}
}
