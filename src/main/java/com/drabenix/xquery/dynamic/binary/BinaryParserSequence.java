/*
 * Turns binary input into parsed XML by feeding its bytes through a streaming parser chosen by
 * content type. The content type is set directly through setContentType. If an empty one is given,
 * the choice waits until a bind call and is then taken from the input's binary item type, with
 * text/xml as the default. bindChunked and bindIterable load the input into a ChunkedBinaryStream
 * or an IteratedBinaryStream and then call provide, which parses that stream into this object as
 * the output. The factory and parser are kept between calls and rebuilt only when the content type
 * changes or the parser cannot be reused.
 */
package com.drabenix.xquery.dynamic.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.IOException;
import java.io.InputStream;

//--------------------------------------
// class BinaryParserSequence
//--------------------------------------
public class BinaryParserSequence extends ProxiedIOSequence
{
    /**
     * Lexical form, used only to name the source in the unsupported-content-type error.
     */
    private final CharArrayReference    m_lexical;
    private       CharArrayReference    m_contentType;
    /**
     * The input last loaded into m_inputStream; comparing by identity lets a repeat bind skip
     * reloading.
     */
    private       InputSequence         m_lastBound;
    /**
     * Created on the first bind and kept afterwards; each bind method casts it to its own stream
     * class, so one instance relies on a single bind method.
     */
    private       InputStream           m_inputStream;
    private       ParserFactory         m_parserFactory;
    /**
     * Null until provide needs a parser, and set back to null whenever the content type changes.
     */
    private       Parser                m_parser;
    /**
     * True after an empty content type was given, so the next bind takes the type from the input.
     */
    private       boolean               m_isContentTypeDeferred;
    /**
     * Fallback for an input whose binary type carries no content type.
     */
    private static final CharArrayReference TEXT_XML
                = new CharString("text/xml");

    public static final ClassInfo  CLASS
        = new ClassInfo(BinaryParserSequence.class);

    public static final ConstructorInfo CONSTRUCTOR
        = new ConstructorInfo(CLASS, new Class[] { CharArrayReference.class, DynamicContext.class});

    /**
     * The two setContentType overloads are told apart only by their parameter type, String or
     * XSString.
     */
    public static final MethodInfo SET_CONTENT_TYPE_STATIC
        = new MethodInfo(CLASS, "setContentType", String.class, Void.TYPE);

    public static final MethodInfo SET_CONTENT_TYPE_DYNAMIC
        = new MethodInfo(CLASS, "setContentType", XSString.class, Void.TYPE);

    public static final MethodInfo BIND_ITERABLE
        = new MethodInfo(CLASS, "bindIterable", 
                         new Class[] { QueryRuntime.class, InputSequence.class }, Void.TYPE);

    public static final MethodInfo BIND_CHUNKED
        = new MethodInfo(CLASS, "bindChunked", 
                         new Class[] { QueryRuntime.class, InputSequence.class }, Void.TYPE);

    //--------------------------------------
    // class BinaryParserSequence
    //--------------------------------------
    public BinaryParserSequence(CharArrayReference lexical, DynamicContext dynamicContext)
    {
        super(dynamicContext, dynamicContext.getVirtualDefinition());
        m_lexical = lexical;
    }//BinaryParserSequence

    //--------------------------------------
    // setContentType
    //--------------------------------------
    public final void setContentType(String contentType) throws TLException
    {
        // Wraps the text so that both overloads share the logic below.
        setContentType(new XSString(contentType));
    }//setContentType

    //--------------------------------------
    // setContentType
    //--------------------------------------
    public final void setContentType(XSString contentType) throws TLException
    {
        assert contentType != null
            : "BinaryParserSequence:;setContentType(): contentType is null.";

        // An empty value does not clear the current type; it only marks the type to be read from
        // the input at the next bind.
        if (contentType.isEmpty())
        {
            m_isContentTypeDeferred = true;
        }
        else
        {
            m_isContentTypeDeferred = false;

            // The factory is looked up again only when the type differs, so repeated calls with
            // the same type keep the existing parser.
            if (m_contentType == null || ! m_contentType.equals(contentType))
            {
                setContentTypeImpl(contentType);
            }
        }
    }//setContentType

    //--------------------------------------
    // bindChunked
    //--------------------------------------
    public final void bindChunked(QueryRuntime queryRuntime, InputSequence input)
        throws TLException
    {
        // The deferred type is resolved before binding, so provide builds its parser for the
        // input's own type.
        if (m_isContentTypeDeferred)
        {
            setContentType(input);
        }

        // An existing stream is reset first, clearing both its write and read positions, before
        // any new input is bound into it.
        if (m_inputStream != null)
        {
            ((ChunkedBinaryStream)m_inputStream).reset();
        }

        if (input != m_lastBound)
        {
            // The stream is created only on the first bind; later inputs are bound into the same
            // object.
            if (m_lastBound == null)
            {
                m_inputStream = new ChunkedBinaryStream();
            }

            assert m_inputStream != null;

            ((ChunkedBinaryStream)m_inputStream).bind(input);
            m_lastBound = input;
        }

        // The parsed result is written into this sequence itself.
        provide(queryRuntime, this);
    }//bindChunked

    //--------------------------------------
    // bindIterable
    //--------------------------------------
    public final void bindIterable(QueryRuntime queryRuntime, InputSequence input)
        throws TLException
    {
        if (m_isContentTypeDeferred)
        {
            setContentType(input);
        }

        // Binding the same input again only rewinds the stream instead of reloading it.
        if (input == m_lastBound)
        {
            ((IteratedBinaryStream)m_inputStream).reset();
        }
        else
        {
            if (m_lastBound == null)
            {
                m_inputStream = new IteratedBinaryStream();
            }

            ((IteratedBinaryStream)m_inputStream).bind(input);
            m_lastBound = input;
        }

        provide(queryRuntime, this);
    }//bindIterable

    //--------------------------------------
    // provide
    //--------------------------------------
    public final void provide(QueryRuntime queryRuntime, OutputSequence output)
        throws TLException
    {
        // Does nothing until a bind has created the stream.
        if (m_inputStream != null)
        {
            // A new parser is made when there is none or when the current one reports it cannot be
            // reused; it is built for the current content type.
            if (m_parser == null || !  m_parser.isReusable())
            {
                m_parser = m_parserFactory.newParser(queryRuntime,
                                                     CharArrayReference.NULL_REFERENCE,
                                                     m_contentType);
            }

            NullPropertyAccessor nulls = NullPropertyAccessor.getInstance();

            try
            {
                m_parser.parse(queryRuntime,
                              null,
                              output,
                              m_inputStream,
                              nulls,
                              StreamingParserOptions.SERIAL_ACCESS);
            }
            catch (IOException e)
            {
                // An IOException from parsing is rethrown as a query I/O error.
                throw QueryIOException.streamError(e);
            }
        }
    }//provide

    //--------------------------------------
    // setContentType
    //--------------------------------------
    private void setContentType(InputSequence input) throws TLException
    {
        CharArrayReference content;
        ItemType        itemType    = input.getItemType();
        
        assert itemType instanceof Binary :
            "BinaryParserSequence::setContentType(): itemType MUST be of a binary type.";

        content = ((Binary)itemType).getContentType();
        
        // A binary type with no content type falls back to text/xml.
        if (content == null)
        {
            content = TEXT_XML;
        }

        if (m_contentType == null ||
            ! m_contentType.equals(content))
        {
            setContentTypeImpl(content);
        }
    }//setContentType

    //--------------------------------------
    // setContentTypeImpl
    //--------------------------------------
    private void setContentTypeImpl(CharArrayReference contentType) throws TLException
    {
        assert contentType != null 
	: "BinaryParserSequence::setContentTypeImpl(): contentType is null.";

        // The factory is found through the engine; m_queryRuntime must be a DynamicContext for
        // this cast to succeed.
        m_parserFactory = ((DynamicContext)m_queryRuntime).getQueryEnvironment().getXQueryEngine().getParserFactory(contentType);
        // Dropping the parser makes the next provide build one from the new factory.
        m_parser        = null;
        m_contentType   = contentType;
        m_isContentTypeDeferred = false;

        // The fields above are already updated when this throws, so m_contentType then holds the
        // unsupported type.
        if (m_parserFactory == null)
        {
            throw QueryIOException.contentTypeNotSupported(m_contentType.toString(),
                                                 m_lexical.toString());
        }
    }//setContentTypeImpl
}//class BinaryParserSequence
