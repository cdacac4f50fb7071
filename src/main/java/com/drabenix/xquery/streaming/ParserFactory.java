package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.semantic.SemanticInfo;

public interface ParserFactory
{
    /**
     * When true, every Parser returned by newParser is used as a CompositeParser by
     * ParserProvider.
     */
    boolean isAggregated();

    /**
     * Instantiate a new Parser.
     *
     * @param q           ParserContext is provided to allocate various service requests (reporting, etc.)
     * @return new Parser class which can be used to parse content from InputStream.
     */
    Parser newParser(QueryRuntime q, CharArrayReference documentURI, CharArrayReference contentType) throws TLException;

    /**
     * Reports whether this factory's parsers can represent the given semantic concept.
     */
    boolean modelsConcept(SemanticInfo semanticInfo);

    CharArrayReference simpleName(CharArrayReference contentType);
}
