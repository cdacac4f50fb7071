/*
 * Creates GZipParser instances. When built around a delegate factory, each parser gets a fixed
 * inner parser from that delegate; otherwise the GZipParser picks its inner parser from each
 * document's name.
 */
package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ContentTypeSimpleName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.semantic.SemanticInfo;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.ParserFactory;

public class GZipParserFactory extends AbstractParserFactory
{
    public GZipParserFactory() {
    }
    
    public GZipParserFactory(final ParserFactory delegate) {
        this.m_delegate = delegate;
    }
    
    public boolean isAggregated() {
        return true;
    }
    
    public Parser newParser(final QueryRuntime queryRuntime, final CharArrayReference documentURI, final CharArrayReference assumedContentType) throws TLException {
        if (this.m_delegate != null) {
            // The delegate's parser is created with the same URI and content type, then wrapped.
            return new GZipParser(this.m_delegate.newParser(queryRuntime, documentURI, assumedContentType));
        }
        return new GZipParser();
    }
    
    public boolean modelsConcept(final SemanticInfo info) {
        return true;
    }
    
    public CharArrayReference simpleName(final CharArrayReference contentType) {
        // Every content type maps to the same compress simple name.
        return ContentTypeSimpleName.COMPRESS;
    }
    
    private ParserFactory m_delegate;
}
