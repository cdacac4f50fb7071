package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.IOException;

/**
 * This interface is used for implementing parsers which consume their
 * input chunk by chunk.
 */
public interface IterativeParser extends Parser
{
    /**
     * Must be called before the first chunk is parsed, to set up the URI, properties and options.
     */
    void begin(QueryRuntime runtime, CharArrayReference streamDescriptorUri, PropertyAccessor parserProperties, StreamingParserOptions options)
         throws IOException, TLException;

    /**
     * Parses a chunk of bytes from an input stream.
     *
     * @param output the position in the output sequence at which the received data
     *        are loaded
     * @param chunk the chunk of data from the input stream
     */
    void parse(OutputSequence output, ByteArrayReference chunk)
        throws IOException, TLException;

    /**
     * Called after the last chunk to flush anything the parser still holds into the output.
     */
    void end(OutputSequence output) 
        throws IOException, TLException;
}
