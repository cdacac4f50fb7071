/*
 * Supplies the PDF parser to the streaming framework, creating a new PdfboxParser on every request
 * whatever the document URI or content type.
 */
package com.drabenix.xquery.streaming.parser.pdfbox;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;

/**
 * @see Parser
 */

public class PdfboxParserFactory extends AbstractParserFactory {
	/**
	 * 
	 * @see com.drabenix.xquery.streaming.ParserFactory#newParser(com.drabenix.xquery.QueryRuntime,
	 *      com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference)
	 */
	public final Parser newParser(QueryRuntime queryRuntime, CharArrayReference documentURI, CharArrayReference contentType) {
		// A fresh instance per call is needed because the parser keeps per-document state such as
		// its reader and title.
		return new PdfboxParser();
	}
}
