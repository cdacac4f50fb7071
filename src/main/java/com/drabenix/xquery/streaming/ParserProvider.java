/*
 * Parses a StreamDescriptor's input one document at a time, using a parser built by a
 * ParserFactory. Callers step with next(q), which closes the previous stream, opens the next one
 * and skips streams the StreamFilter rejects. They then call provide to parse the current stream
 * into an OutputSequence, and finally call release. With an aggregated factory the parser must be
 * a CompositeParser: next first asks it for more entries inside the already open stream, and opens
 * a new stream only when those run out. Property lookups try the descriptor first and then the
 * current parser.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.ChainedIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.io.RawOutputSequence;
import com.drabenix.xquery.streaming.filter.AllFilter;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;
import com.drabenix.xquery.streaming.parser.zip.CompoundStreamParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Iterator;

/**
 * Provider which parses the stream and returns an OutputSequence, of type determined by the parser.
 * <pre>
 * for(StreamProvider p=...; p.next(q);)
 * p.provide(q, out);
 * </pre>
 * <p/>
 * To delay a parse, use:
 * <pre>
 * provide(q, NullOutputSequence.getInstance());
 * </pre>
 *
 */
public class ParserProvider implements StreamProvider
{
    private final CharArrayReference m_contentType;
    private final StreamDescriptor m_streamDescriptor;
    private final ParserFactory m_parserFactory;
    /**
     * Kept across streams while isReusable() returns true; otherwise next replaces it each time it
     * opens a stream.
     */
    private Parser m_parser;
    /**
     * The currently open stream: null before the first next, after input is exhausted, and after
     * release.
     */
    private InputStream m_inputStream;

    private final boolean m_isAggregated;
    /**
     * Starts as the AllFilter instance; applyFilter replaces it.
     */
    private StreamFilter m_streamFilter;
    private StreamingParserOptions m_streamingParserOptions;

    /**
     * Set when a composite step throws an IOException. The following next then skips continuing
     * inside the open stream once and clears the flag.
     */
    private boolean m_hadError;

    public ParserProvider(CharArrayReference contentType, StreamDescriptor streamDescriptor, ParserFactory
            parserFactory)
    {
        this(contentType, streamDescriptor, parserFactory, null);
    }

    public ParserProvider(CharArrayReference contentType, StreamDescriptor streamDescriptor, ParserFactory
            parserFactory, LocationModel locationModel)
    {
        assert (streamDescriptor != null);
        assert (parserFactory != null);

        m_contentType = contentType;
        m_streamDescriptor = streamDescriptor;
        m_parserFactory = parserFactory;
        m_isAggregated = m_parserFactory.isAggregated();
        m_streamFilter = AllFilter.getInstance();
        m_streamingParserOptions = StreamingParserOptions.newInstance(locationModel,
                                                                      m_streamDescriptor.isRandomAccessCapable());
        m_hadError = false;
    }

    @Override
    public Iterator<PropertyDefinition> getProperties()
    {
        // Descriptor properties come first, followed by the parser's once a parser has been
        // allocated.
        return new ChainedIterator(m_streamDescriptor.getProperties(), new Iterator[]{
                m_parser != null ? m_parser.getProperties() : NullIterator.getInstance()
        });
    }

    public void getProperty(TypedValue result, QName name) throws TLException
    {
        // The parser is consulted only when the descriptor left the result empty.
        result.makeEmpty();
        m_streamDescriptor.getProperty(result, name);
        if (result.isEmpty())
        {
            if (m_parser != null)
                m_parser.getProperty(result, name);
        }
    }

    public final boolean isAggregated()
    {
        return false; //ParserProvider itself does not act as an aggregating StreamProvider.
    }

    public final boolean next(QueryRuntime q) throws TLException
    {
        if (m_inputStream != null)
        {
            // With a single document and a non-aggregated factory, a second next ends iteration:
            // it closes the stream and returns false.
            if (m_streamDescriptor.isDocument(q) && !m_isAggregated)
            {
                m_streamDescriptor.close(m_inputStream);
                m_inputStream = null;
                return false;
            }
        }

        if (m_isAggregated && m_inputStream != null)
        {
            assert (m_parser != null) : "parser should have already been allocated if m_inputStream is non-null.";
            assert (m_parser instanceof CompositeParser) : "aggregated parsers MUST implement CompositeParser.";
            // Continues inside the open composite stream unless the last step failed. The loop
            // runs until the parser yields an entry the filter accepts, or has no entries left.
            boolean result = !m_hadError;
            m_hadError = false;
            while (result)
            {
                try
                {
                    result = ((CompositeParser) m_parser).next(q, m_streamDescriptor.getDocumentURI(), m_inputStream,
                                                               m_streamDescriptor, m_streamingParserOptions, false);
                }
                catch (IOException e)
                {
                    m_hadError = true;
                    handleIOException(e);
                }
                // Here the filter gets the parser as its property accessor; newly opened streams
                // below are checked against this provider instead.
                if (result && m_streamFilter.accepts(m_streamDescriptor.getDocumentURI(), m_parser))
                    break;
            }
            if (result)
                return true;
        }

        // The current stream is used up: close it, and for a single document stop instead of
        // reopening.
        if (m_inputStream != null)
        {
            m_streamDescriptor.close(m_inputStream);
            m_inputStream = null;
            if (m_streamDescriptor.isDocument(q))
                return false;
        }

        // Opens streams until the filter accepts one or the descriptor returns null.
        do
        {
            m_inputStream = m_streamDescriptor.getStream(q);
            if (m_parser == null || !m_parser.isReusable())
                m_parser = m_parserFactory.newParser(q, m_streamDescriptor.getDocumentURI(), m_contentType);
            if (m_isAggregated)
            {
                boolean result = false;
                while (!result && m_inputStream != null)
                {
                    try
                    {
                        CharArrayReference documentURI = m_streamDescriptor.getDocumentURI();
                        QueryRuntime q2;
                        // A URI with '#' after at least one character, such as a.zip#doc.xml, is
                        // parsed through a single-entry runtime wrapper. An empty URI, or one with
                        // no '#' or with '#' first, uses q directly.
                        if (Strings.lengthOf(documentURI) == 0 || documentURI.indexOf('#') <= 0)
                            q2 = q;
                        else
                            q2 = CompoundStreamParser.createSingleEntryTargetQueryRuntimeWrapper(q,
                                                                                                 XSBoolean.TRUE);
                        result = ((CompositeParser) m_parser).next(q2, m_streamDescriptor.getDocumentURI(),
                                                                   m_inputStream, m_streamDescriptor,
                                                                   m_streamingParserOptions, true);
                    }
                    catch (IOException e)
                    {
                        m_hadError = true;
                        handleIOException(e);
                    }
                    // If a stream yields no first entry, the next stream is fetched, until one
                    // yields an entry or none remain.
                    if (!result)
                        m_inputStream = m_streamDescriptor.getStream(q);
                }
            }
            if (m_inputStream == null)
                break;
            if (m_streamFilter.accepts(m_streamDescriptor.getDocumentURI(), this))
                break;
            m_streamDescriptor.close(m_inputStream);
            m_inputStream = null;
        }
        while (true);
        // True exactly when an accepted stream is open and ready for provide.
        return m_inputStream != null;
    }

    public final void provide(QueryRuntime q, OutputSequence out) throws TLException
    {
        provide(q, out, NullPropertyAccessor.getInstance());
    }

    public final CharArrayReference getDocumentURI()
    {
        assert (!m_isAggregated || m_parser instanceof CompositeParser) : "ParserProvider::getDocumentURI(): " +
                                                                          "aggregated parsers MUST implement " +
                                                                          "CompositeParser.";
        // Aggregated providers report the current entry's URI from the composite parser rather
        // than the container's URI.
        return m_isAggregated ? ((CompositeParser) m_parser).getDocumentURI() : m_streamDescriptor.getDocumentURI();
    }

    public final void release() throws TLException
    {
        // A composite parser is ended before its stream is closed.
        if (m_parser != null && m_parser.isComposite())
            ((CompositeParser) m_parser).end();
        if (m_inputStream != null)
        {
            m_streamDescriptor.close(m_inputStream);
            m_inputStream = null;
        }
    }

    public final boolean isDirect()
    {
        return true;
    }

    public final void route(RawOutputSequence raw) throws TLException
    {
        raw.route(m_inputStream);
    }

    public void applyFilter(StreamFilter streamFilter)
    {
        m_streamFilter = streamFilter;
    }

    public final void provide(QueryRuntime q, OutputSequence out, PropertyAccessor config) throws TLException
    {
        PropertyAccessor pa;
        // Any config other than the null accessor is combined with this provider's properties;
        // otherwise this provider alone answers lookups.
        if (config != NullPropertyAccessor.getInstance())
            pa = new CompoundPropertyAccessor(this, config);
        else
            pa = this;
        try
        {
            // Composite parsers parse the current entry, others the whole stream. Both depend on
            // next having returned true, because next sets m_parser and m_inputStream.
            if (m_parser.isComposite())
            {
                ((CompositeParser) m_parser).parseNext(q, m_streamDescriptor.getDocumentURI(), out, m_inputStream, pa,
                                                       m_streamingParserOptions);
            }
            else
            {
                m_parser.parse(q, m_streamDescriptor.getDocumentURI(), out, m_inputStream, pa,
                               m_streamingParserOptions);
            }
        }
        catch (IOException e)
        {
            handleIOException(e);
        }
    }

    protected void handleIOException(IOException e) throws TLException
    {
        // Socket timeouts are reported with the document URI, and every other IOException becomes
        // a stream error, so for a non-null e this method always throws.
        if (e instanceof SocketTimeoutException)
            throw QueryIOException.socketTimeout((SocketTimeoutException) e, getDocumentURI().toString());
        else if (e instanceof IOException)
            throw QueryIOException.streamError(e);
    }
}
