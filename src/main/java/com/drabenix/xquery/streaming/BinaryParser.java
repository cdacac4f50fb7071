package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.parser.AbstractParser;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is an implementation of <code>Parser</code> interface
 * which is used for constructing binary document nodes.
 */
class BinaryParser extends AbstractParser
{
    BinaryParser(CharArrayReference uri, CharArrayReference contentType) 
    {
	    this.m_uri=uri;
        this.m_contentType=contentType;
        // A "binary/raw" content type suppresses the enclosing document node, so only binary nodes
        // are emitted.
        m_doNotRenderDocumentNode= contentType != null && contentType.equals(BinaryParserFactory.CONTENT_TYPE_NO_DOCUMENT);
        // One 4096-byte buffer per parser is reused for every read, which lets the parser be
        // reused.
        m_buffer = new byte[STREAM_BUFFER_SIZE];
    }

    public CharArrayReference getContentType() 
    {
        return ContentType.BINARY;
    }

    public final boolean isReusable()
    {
        return true;
    }

    @Override
    public final void parse(QueryRuntime runtime, CharArrayReference uri, OutputSequence consumer, InputStream stream, PropertyAccessor properties, StreamingParserOptions options)
        throws IOException, TLException
    {
        if(!m_doNotRenderDocumentNode) consumer.storeDocument(uri, properties); // start a document node
        int length;
        // read returns -1 only at end of stream; a zero-length read still stores an empty chunk.
        while((length=stream.read(m_buffer, 0, STREAM_BUFFER_SIZE))>=0) // read the data from the stream and store it in the buffer
            consumer.storeBinary(1, m_contentType, m_buffer, 0,length,0,false); // store binary node
        // This final call with the last flag set and zero length marks the end of the binary
        // value, even for an empty stream.
        consumer.storeBinary(1, m_contentType, m_buffer, 0,0,0,true); // store an empty last binary node
        if (!m_doNotRenderDocumentNode) consumer.endDocument();
    }

	protected final CharArrayReference m_contentType;
	protected final byte []m_buffer;
    protected final CharArrayReference m_uri;
    private boolean m_doNotRenderDocumentNode;
    private final static int STREAM_BUFFER_SIZE=1024*4;
}
