package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns an input stream into an output sequence; composite parsers also implement CompositeParser
 * for multi-entry inputs.
 */
public interface Parser extends PropertyAccessor
{
    /**
     * Determines if this parser may be reused between calls to parse.
     */
    boolean isReusable();

    /**
     * When true, ParserProvider casts this parser to CompositeParser and calls parseNext instead
     * of parse.
     */
    boolean isComposite();

    /**
     * Marks a parser driven step by step rather than run to completion in one call.
     */
    boolean isIterative();

    void parse(QueryRuntime q, CharArrayReference documentURI, OutputSequence output, InputStream data,
               PropertyAccessor config, StreamingParserOptions options) throws IOException, TLException;

    /**
     * ContentType for this parser to use on output, never null.
     * @return the content type of the output stream.
     */
    CharArrayReference getContentType();
}
