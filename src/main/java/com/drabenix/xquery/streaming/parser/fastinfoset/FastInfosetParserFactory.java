/*
 * Supplies parsers for this content type: each call builds a new FastInfosetParser, ignoring the
 * runtime, URI and content type. simpleName reports INFOSET for any content type.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ContentTypeSimpleName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;

public class FastInfosetParserFactory extends AbstractParserFactory {
	public Parser newParser(QueryRuntime queryRuntime, CharArrayReference documentURI, CharArrayReference contentType) throws TLException {
		return new FastInfosetParser();
	}

	@Override
	public CharArrayReference simpleName(CharArrayReference contentType) {
		return ContentTypeSimpleName.INFOSET;
	}	
}
