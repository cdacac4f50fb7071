/*
 * Hands out a new PDFParser on every call; the runtime, URI and content type arguments are not
 * used.
 */
package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.Parser;

public class PDFParserFactory {
	
	public Parser newParser (QueryRuntime qr, CharArrayReference documentURI, CharArrayReference contentType) throws TLException {
		return new PDFParser();
	}
}
