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
 * Parses the raw source and outputs a document node.
 */
public class DocumentNodeParser
	extends RawNodeParser {
	/**
	 * XML parser, created once, reused.
	 */
	private final XMLParser m_xmlParser = new XMLParser(NullOutputSequence.getInstance());

	/**
	 * Constructs a DocumentNodeParser
	 *
	 * @param parse A raw segment of entity parse text.
	 */
	public DocumentNodeParser(final CharArrayReference parse) {
		super(parse);
	}

	/**
	 * Parse the segment and output the document.
	 *
	 * @param runtime Runtime information.
	 * @param output Output document sequence.
	 * @param parse The raw parse segment.
	 * @throws TLException Error from output.
	 */
	protected void provideImpl(final QueryRuntime runtime,
			final OutputSequence output,
			final CharArrayReference parse) throws TLException {
		// The parser is reused for every segment, so its context and output are rebound on each
		// call.
		m_xmlParser.setParserContext(runtime);
		m_xmlParser.setOutputSequence(output);
		try {
			m_xmlParser.setStream(new CharArrayReader(parse));
			m_xmlParser.parse();
		} catch(final IOException e) {
			// The stream reads an in-memory array, so IOException is not expected here.
			assert false : "Never thrown since we are sourcing from a memory source.";
		} finally {
			try {
				// The stream is reset even on a parse error so the next segment starts clean.
				m_xmlParser.resetStream();
			} catch(final IOException e) {
				// Never.
				;
			}
		}
	}
}
