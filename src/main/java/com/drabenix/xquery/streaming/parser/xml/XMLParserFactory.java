/*
 * Singleton factory for XML parsing. newParser ignores the URI and content type and returns a new
 * XMLParserStub bound to the given runtime, and simpleName reports the XML simple name for any
 * content.
 */
package com.drabenix.xquery.streaming.parser.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ContentTypeSimpleName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;

public final class XMLParserFactory extends AbstractParserFactory {

    private static final XMLParserFactory INSTANCE = new XMLParserFactory();

    public final Parser newParser(QueryRuntime context,
                                  CharArrayReference documentURI,
                                  CharArrayReference contentType) {

        return new XMLParserStub(context);
    }

    @Override
    public CharArrayReference simpleName(CharArrayReference content) {
        return ContentTypeSimpleName.XML;
    }

    public static XMLParserFactory getInstance() {
        return INSTANCE;
    }
}
