package com.drabenix.xquery.io.provider;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.CharArrayReader;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;

/**
 * Parses and outputs an element on demand when calling next.
 */
public class ElementNodeParser
	extends RawNodeParser {

	/**
	 * Parser configured to be an element.
	 */
	private final XMLParser m_xmlParser;

	/**
	 * Constructs an ElementNodeParser.
	 * @param parse A raw on demand parse.
	 */
	public ElementNodeParser(final CharArrayReference parse) {
		super(parse);
		// startDocument is absorbed so the segment outputs just the element, with no document node
		// around it.
		m_xmlParser = new XMLParser(NullOutputSequence.getInstance()) {
			/**
			 * @see com.drabenix.xml.parser.XMLParser#startDocument()
			 */
			protected void startDocument() {
				// Absorb.
				;
			}
		};
	}

	/**
	 * Parse the segment and output the element.
	 *
	 * @param runtime Runtime information.
	 * @param output Output document sequence.
	 * @param parse The raw parse segment.
	 * @throws TLException An xml parsing exception.
	 */
	protected void provideImpl(final QueryRuntime runtime,
			final OutputSequence output,
			final CharArrayReference parse) throws TLException {
		// The parser is shared across segments, so context and output are set again on each call.
		m_xmlParser.setParserContext(runtime);
		m_xmlParser.setOutputSequence(output);
		try {
			m_xmlParser.setStream(new CharArrayReader(parse));
			m_xmlParser.parse();
		} catch(final IOException e) {
			assert false : "Never thrown since we are sourcing from a memory source.";
		} finally {
			try {
				// The stream is reset after every parse, including failed ones.
				m_xmlParser.resetStream();
			} catch(final IOException e) {
				// Never.
				;
			}
		}
	}
}
