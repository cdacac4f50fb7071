package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.metadata.DocumentPropertyDefinition;
import com.drabenix.xquery.streaming.nio.SelectableByteChannel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SelectionKey;
import java.util.Iterator;

/**
 * StreamDescriptor encapsulates the concepts of a documentURI, pathURI, wellFormedness and repeatability. Pages are
 * presented as an array, indexed by a pathURI, which is accessed by opening a doc(pathURI) stream. The URI is
 * accessible/describable at a source level given by getDocumentURI, or at the output of an optional transformation.
 *
 */
public interface StreamDescriptor extends PropertyAccessor
{
    /**
     * When true, ParserProvider treats the input as one document and stops after serving it once
     * unless the parser aggregates.
     */
    boolean isDocument(QueryRuntime q) throws TLException;

    boolean isCollection(QueryRuntime q) throws TLException;

    CharArrayReference getOriginatingURI();

    CharArrayReference getDocumentURI();

    URL getDocumentURL();

    /**
     * May return null; ParserProvider reads null as no more streams, so successive calls can walk
     * several inputs.
     */
    InputStream getStream(QueryRuntime q) throws TLException;

    /**
     * Utility method to position stream at the start of the given documentURI, e.g. given file1.zip#myDoc.xml.
     */
    InputStream getStream(QueryRuntime q, long skip, CharArrayReference documentURI)
            throws TLException;

    /**
     * If this StreamDescriptor is backed by a SelectableChannel such as a SocketChannel, this method will create and
     * return a SelectableByteChannel. If this StreamDescriptor is not backed by a SelectableChannel then this method
     * will return null. Clients should eschew unneccessary calls to this method.
     *
     * @param runtime the current execution context.
     */
    SelectableByteChannel getChannel(QueryRuntime runtime) throws IOException, TLException;

    /**
     * Reads document data arriving on a selectable channel; used with the channel from getChannel.
     */
    boolean loadDocument(QueryRuntime runtime, SelectableByteChannel sbc,
                         SelectionKey selKey) throws IOException, TLException;

    void close(SelectableByteChannel selectableByteChannel) throws IOException, TLException;

    /**
     * Answers the query as to whether or not this input has content available. For example, the input could be made up
     * of a number of files and in this case exists returns true if any exist.
     *
     * @param q QueryRuntime provided during IO request/update processing.  May be null, to support rare instances where
     *          cache flushing completes abnormally.
     * @return DocumentStatus reflecting the highwater status of exists on inputs.
     */
    DocumentStatus exists(QueryRuntime q) throws TLException;

    boolean isWellFormed();

    /**
     * Each stream from getStream is closed through this method and not by callers directly.
     */
    void close(InputStream stream) throws TLException;

    CharArrayReference getTransformation(QueryRuntime q);

    /**
     * forInsert selects an instance suited to inserting data rather than reading.
     */
    StreamDescriptor newInstance(QueryRuntime q, boolean forInsert);

    void targetDocument(QueryRuntime q, CharArrayReference target) throws TLException;

    void getProperty(TypedValue value, QName qname) throws TLException;

    XQueryFeatureSupport isFeatureSupported(QName feature, QName qName, Object arg);

    Iterator<DocumentPropertyDefinition> getPropertyDefinitions();

    /**
     * Passed into the streaming parser options so parsers may rely on random access when it is
     * available.
     */
    boolean isRandomAccessCapable();

    void release();

    void setAnnotation(CharArrayReference value);

    CharArrayReference getAnnotation();

    void setGroupId(CharArrayReference value);

    CharArrayReference getGroupId();
}
