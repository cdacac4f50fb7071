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
 * This interface is implemented by parsers which consume data 
 * from a concatenation of "documents".
 */
public interface CompositeParser extends Parser, PropertyAccessor
{
    /**
     * @return a string reference which contains URI associated with the
     * next subdocument to parse; this method returns string reference which
     * ceases to exist on next invocation of
     * {@link #next(QueryRuntime, CharArrayReference, InputStream, PropertyAccessor, StreamingParserOptions, boolean)}
     */
    CharArrayReference getDocumentURI();

    /**
     * Advances to the next document in the stream.
     *
     * @param runtime runtime associated with current thread
     * @param streamDescriptorUri URI of the stream descriptor
     * @param stream stream holding concatenated "documents"
     * @param parserProperties parser properties
     * @param options parser options
     * @return <code>true</code> when next document has been found
     */
    boolean next(QueryRuntime runtime, 
                 CharArrayReference streamDescriptorUri, 
                 InputStream stream, 
                 PropertyAccessor parserProperties, 
                 StreamingParserOptions options,
                 boolean containsInternalBytes)
        throws IOException, TLException;

    /**
     * Parameters mirror next; the annotation picks out the subdocument to locate.
     */
    boolean find(QueryRuntime runtime, 
                 CharArrayReference streamDescriptorUri,
                 CharArrayReference annotation, 
                 InputStream stream, 
                 PropertyAccessor parserProperties, 
                 StreamingParserOptions options,
                 boolean containsInternalBytes)
        throws IOException, TLException;

    /**
     * Parses the subdocument that a prior next or find positioned on, writing it to the given
     * output.
     */
    void parseNext(QueryRuntime runtime, 
                   CharArrayReference streamDescriptorUri,
                   OutputSequence output, 
                   InputStream stream, 
                   PropertyAccessor parserProperties,
                   StreamingParserOptions options)
        throws IOException, TLException;

    void end();
}
