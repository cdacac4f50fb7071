/*
 * Puts off the choice of parser until the first next() or find(). At that point select() looks up
 * a factory by the URI's extension and builds the delegate, and every later call goes to that
 * delegate. A composite delegate tracks for itself whether another document follows; a plain one
 * counts as a single document that next() reports once.
 */
package com.drabenix.xquery.streaming.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.CompositeParser;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picks the parser for a stream from the extension of its URI on the first next() or find(),
 * and hands every call on to it; a plain parser yields one document, a composite one its entries.
 */
public class AutoParser extends AbstractCompositeParser {
	public AutoParser(CharArrayReference documentURI, CharArrayReference contentType) {
		m_documentURI = documentURI;
		m_contentType = contentType;
	}

	public CharArrayReference getContentType() {
		// Before a delegate exists, this is the type given to the constructor.
		return m_parser != null ? m_parser.getContentType() : m_contentType;
	}

	public CharArrayReference getDocumentURI() {
		return m_parser != null && m_parser.isComposite() ? ((CompositeParser) m_parser).getDocumentURI()
				: m_documentURI;
	}

	public boolean next(QueryRuntime runtime, CharArrayReference uri, InputStream stream, PropertyAccessor properties,
			StreamingParserOptions options, boolean first) throws IOException, TLException {
		// With first false and a plain delegate already chosen, this is false. So in
		// AbstractCompositeParser.parse() the first call returns true, the document is parsed with
		// parse(), and the second call ends the loop.
		boolean selected = first || m_parser == null;
		if (selected)
			select(runtime, uri);
		if (m_parser.isComposite())
			return ((CompositeParser) m_parser).next(runtime, uri, stream, properties, options, selected);
		return selected;
	}

	public boolean find(QueryRuntime runtime, CharArrayReference uri, CharArrayReference annotation,
			InputStream stream, PropertyAccessor properties, StreamingParserOptions options,
			boolean first) throws IOException, TLException {
		boolean selected = first || m_parser == null;
		if (selected)
			select(runtime, uri);
		if (m_parser.isComposite())
			return ((CompositeParser) m_parser).find(runtime, uri, annotation, stream, properties, options, selected);
		return selected;
	}

	public void parseNext(QueryRuntime runtime, CharArrayReference uri, OutputSequence output, InputStream stream,
			PropertyAccessor properties, StreamingParserOptions options) throws IOException, TLException {
		// next() or find() must come first, since only they build the delegate.
		assert m_parser != null : "AutoParser::parseNext(): no preceding next() or find().";
		if (m_parser.isComposite())
			((CompositeParser) m_parser).parseNext(runtime, uri, output, stream, properties, options);
		else
			m_parser.parse(runtime, uri, output, stream, properties, options);
	}

	@Override
	public void end() {
		if (m_parser != null && m_parser.isComposite())
			((CompositeParser) m_parser).end();
	}

	/**
	 * Makes the parser of the factory registered for the URI's extension; the content type of
	 * that extension is handed to it when one is known.
	 */
	private void select(QueryRuntime runtime, CharArrayReference uri) throws TLException {
		// A null URI keeps the one from the constructor or from an earlier call.
		if (uri != null)
			m_documentURI = uri;
		ParserFactory factory = AutoParserFactory.getParserFactory(runtime, m_documentURI);
		assert factory != null : "AutoParser::select(): no parser factory for " + m_documentURI;
		// The type known for the extension wins; the constructor's type is used only when
		// ContentType knows none.
		CharArrayReference contentType = ContentType.getContentType(AutoParserFactory.getExtension(m_documentURI));
		m_parser = factory.newParser(runtime, m_documentURI, contentType != null ? contentType : m_contentType);
	}

	private final CharArrayReference m_contentType;
	private CharArrayReference m_documentURI;
	private Parser m_parser;
}
