/*
 * Supplies document content from a stream descriptor by parsing the currently open stream with
 * XMLParser into an output sequence. Callers call next to open the next stream the filter accepts,
 * and next returns false when none remains. They then consume that stream with provide or route,
 * and finally call release to close whatever is still open. Only one stream is held open at a
 * time, and each is closed through the descriptor that opened it. Property lookups and the
 * document URI come from the descriptor.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.compiler.BaseURIParserContextWrapper;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.io.RawOutputSequence;
import com.drabenix.xquery.streaming.filter.AllFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Provides document content from a stream, via XMLParser.
 *
 */
public class XMLParserProvider implements StreamProvider {

    private final StreamDescriptor m_streamDescriptor;
    private InputStream m_inputStream;
    private StreamFilter m_streamFilter;

    public XMLParserProvider(StreamDescriptor streamDescriptor) {
        assert streamDescriptor != null;
        m_streamDescriptor = streamDescriptor;
        // Until applyFilter replaces it, the AllFilter singleton lets every stream through.
        m_streamFilter = AllFilter.getInstance();
    }

    /**
     * Gets the properties of the underlying <code>StreamDescriptor</code>.
     */
    public Iterator<PropertyDefinition> getProperties() {
        return m_streamDescriptor.getProperties();
    }

    /**
     * Gets the value for a specified property.
     */
    public void getProperty(TypedValue value, QName name) throws TLException {
        m_streamDescriptor.getProperty(value, name);
    }

    public final boolean isAggregated() {
        return false;
    }

    /**
     * Provision is complete when the previous call to <code>next(queryRuntime)</code> specified
     * that the stream under evaluation indicates a <code>Document</code>.  If this is not the
     * case, then the next stream accepted by the filter is opened.
     */
    public boolean next(QueryRuntime queryRuntime) throws TLException {
        // A document descriptor yields a single stream. The first call opens it and returns true;
        // the second closes it and returns false.
        if ((m_inputStream != null) && (m_streamDescriptor.isDocument(queryRuntime))) {
            m_streamDescriptor.close(m_inputStream);
            m_inputStream = null;
            return false;
        }

        // The previous stream is closed before the descriptor is asked for the next one.
        if (m_inputStream != null) {
            m_streamDescriptor.close(m_inputStream);
            m_inputStream = null;
        }

        m_inputStream = m_streamDescriptor.getStream(queryRuntime);
        // Rejected streams are closed and skipped. The filter receives the descriptor as property
        // accessor, so property-based filters read the current stream's properties. The loop ends
        // with an accepted stream open or with null.
        while ((m_inputStream != null) &&
            (!m_streamFilter.accepts(m_streamDescriptor.getDocumentURI(), m_streamDescriptor))) {
            m_streamDescriptor.close(m_inputStream);
            m_inputStream = m_streamDescriptor.getStream(queryRuntime);
        }
        return m_inputStream != null;
    }

    /**
     * Gets the document URI from the underlying <code>StreamDescriptor</code>.
     */
    public CharArrayReference getDocumentURI() throws TLException {
        return m_streamDescriptor.getDocumentURI();
    }

    /**
     * Parses the stream cued up from <code>next(queryRuntime)</code>.
     */
    public final void provide(QueryRuntime queryRuntime, OutputSequence renderer) throws TLException {
        // Without an extra accessor, only this provider's descriptor properties reach the parser.
        provide(queryRuntime, renderer, NullPropertyAccessor.getInstance());
    }

    /**
     * Closes the input stream.
     */
    public void release() throws TLException {
        // Safe to call repeatedly: the field is nulled after closing, so a second call does
        // nothing.
        if (m_inputStream != null) {
            m_streamDescriptor.close(m_inputStream);
            m_inputStream = null;
        }
    }

    public final boolean isDirect() {
        return true;
    }

    /**
     * Pipes the stream cued up from <code>next(queryRuntime)</code> through a
     * <code>RawOutputSequence</code>.
     */
    public final void route(RawOutputSequence sequence) throws TLException {
        assert sequence != null;
        // Requires a prior next call that returned true; the raw stream bytes go to the sequence
        // without parsing.
        assert m_inputStream != null;
        sequence.route(m_inputStream);
    }

    public void applyFilter(StreamFilter streamFilter) {
        // Replaces rather than merges; callers such as XMLInputSequence pass an already merged
        // filter.
        m_streamFilter = streamFilter;
    }

    /**
     * Parses the stream cued up from <code>next(queryRuntime)</code> and renders
     * its information set contributions to an <code>OutputSequence</code>.
     */
    public void provide(QueryRuntime queryRuntime, OutputSequence sequence, PropertyAccessor propertyAccessor)
        throws TLException {
        assert m_inputStream != null;
        PropertyAccessor head;
        // The null accessor is detected by identity with its singleton instance.
        if (propertyAccessor != NullPropertyAccessor.getInstance()) {
            head = new CompoundPropertyAccessor(this, propertyAccessor);
        }
        else {
            head = this;
        }
        ParserContext parserContext = queryRuntime;
        // Descriptors not marked well-formed are parsed under a NonWellFormedContext wrapper
        // around the runtime.
        if (!m_streamDescriptor.isWellFormed()) {
            parserContext = new NonWellFormedContext(queryRuntime);
        }
        BaseURIParserContextWrapper parserContextWrapper = new BaseURIParserContextWrapper(parserContext);
        // The base URI for the parse is taken from the descriptor's document URI.
        parserContextWrapper.extractBaseURI(m_streamDescriptor.getDocumentURI());
        XMLParser parser = new XMLParser(sequence, parserContextWrapper);
        parser.suppressSetComplete(true);
        try
        {
            parser.setStream(m_inputStream);
            parser.setDocumentURI(m_streamDescriptor.getDocumentURI());
            parser.associate(head);
            ExecutionStack executionStack = queryRuntime.getExecutionStack();
            try
            {
                // The execution stack is optional. The push is paired with the pop in the finally
                // block, so the stack stays balanced even when parsing throws.
                if (executionStack != null)
                {
                    executionStack.push(parser);
                }
                parser.parse();
            }
            catch (WellFormedException e)
            {
                // Well-formedness errors propagate only for descriptors declared well-formed. For
                // other streams, whatever the parser emitted before the error remains in the
                // output.
                if (m_streamDescriptor.isWellFormed()) {
                    throw e;
                }
                // well-formedness errors are ignored for non-well-formed streams
            }
            finally
            {
                if (executionStack != null )
                {
                    executionStack.pop();
                }
            }
        }
        catch (TLException e) {
            // TLExceptions are rethrown unchanged so that only I/O failures are converted below.
            throw e;
        }
        catch (IOException e) {
            // An I/O failure on an interrupted thread is dropped and provide returns normally;
            // otherwise it is reported as a query stream error.
            if (!Thread.currentThread().isInterrupted()) {
                throw QueryIOException.streamError(e);
            }
        }
    }
}
