/*
 * Creates zip parsers. newParser passes the uri as the parser's name and its own name argument as
 * the model, from which the parser derives a treat-as content type. The factory reports itself as
 * aggregated, accepts every SemanticInfo and maps any content type to the COMPRESS simple name.
 */
package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ContentTypeSimpleName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.semantic.SemanticInfo;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;

public class ZipParserFactory extends AbstractParserFactory {

	@Override
	public final boolean isAggregated() {
		return true;
	}

	@Override
	public final boolean modelsConcept(SemanticInfo info) {
		return true;
	}

	@Override
	public final Parser newParser(QueryRuntime runtime, CharArrayReference uri, CharArrayReference name) throws TLException {
		return new ZipParser(runtime, uri, name);
	}

	@Override
	public CharArrayReference simpleName(CharArrayReference contentType) {
		return ContentTypeSimpleName.COMPRESS;
	}

}
