/*
 * Reads a compressed stream by wrapping it in a GZipInputStream and handing all parsing to an
 * inner parser that reads from that wrapper. The first next() or find() after construction or
 * end() opens the wrapper, records the document URI and picks the inner parser: either the one
 * given to the constructor, or one chosen from the URI with its .gz suffix removed. Later calls
 * reuse both. A non-composite inner parser yields one document, while a composite one is stepped
 * through its entries, and parseNext() and getContentType() need that first call to have happened.
 */
package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.CompositeParser;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.streaming.parser.AbstractCompositeParser;
import com.drabenix.xquery.streaming.parser.AutoParserFactory;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.IOException;
import java.io.InputStream;

public class GZipParser extends AbstractCompositeParser
{
    /**
     * Leaves m_defaultParser null, so each stream gets an inner parser picked from its file name.
     */
    GZipParser() {
    }
    
    /**
     * The given parser becomes the inner parser for every stream, and the name lookup is skipped.
     */
    public GZipParser(final Parser parser) {
        this.m_defaultParser = parser;
    }
    
    @Override
	public boolean isReusable() {
        return true;
    }
    
    @Override
	public boolean isComposite() {
        return true;
    }
    
    /**
     * Delegates to the inner parser, so it needs a prior next() or find() to have set m_parser.
     */
    public CharArrayReference getContentType() {
        return this.m_parser.getContentType();
    }
    
    public CharArrayReference getDocumentURI() {
        assert this.m_parser != null : "getDocumentURI() should not precede a call to next(), and that call will establish m_parser.";
        // A composite inner parser reports the URI of its current entry; otherwise the URI
        // recorded by the first next() is returned.
        return (this.m_parser != null && this.m_parser.isComposite()) ? ((CompositeParser)this.m_parser).getDocumentURI() : this.m_documentURI;
    }
    
    public boolean next(final QueryRuntime runtime, final CharArrayReference documentURI, final InputStream stream, final PropertyAccessor propertyAccessor, final StreamingParserOptions parserOptions, final boolean parse) throws IOException, TLException {
        if (this.m_parser == null) {
            // The wrapper is built only on the first call; later calls read from it and ignore the
            // stream argument.
            this.m_zipStream = new GZipInputStream(stream);
            this.m_documentURI = documentURI;
            CharArrayReference fileName = documentURI;
            // For example "orders.xml.gz" becomes "orders.xml", so the factory lookup and the
            // content type use the name without the compression suffix.
            if (Strings.endsWith(fileName, ".gz")) {
                fileName = fileName.getSubSequence(0, fileName.length() - ".gz".length());
            }
            if (this.m_defaultParser == null) {
                final ParserFactory parserFactory = AutoParserFactory.getParserFactory(runtime, fileName, true);
                assert parserFactory != null : "By contract, AutoParserFactory.getParserFactory should always return a factory.";
                // The new parser gets the full URI, while its assumed content type comes from the
                // stripped name's extension.
                this.m_parser = parserFactory.newParser(runtime, documentURI, ContentType.getContentType(AutoParserFactory.getExtension(fileName, true)));
            }
            else {
                this.m_parser = this.m_defaultParser;
            }
            if (this.m_parser.isComposite()) {
                // True marks this as the inner parser's first step; the caller's parse flag is not
                // forwarded.
                return ((CompositeParser)this.m_parser).next(runtime, documentURI, this.m_zipStream, propertyAccessor, parserOptions, true);
            }
            // A non-composite inner parser holds one document, so the first call reports it as
            // ready for parseNext().
            return true;
        }
        else {
            if (this.m_parser.isComposite()) {
                return ((CompositeParser)this.m_parser).next(runtime, documentURI, this.m_zipStream, propertyAccessor, parserOptions, false);
            }
            // That single document was already reported, so iteration ends here.
            return false;
        }
    }
    
    public boolean find(final QueryRuntime runtime, final CharArrayReference documentURI, final CharArrayReference valueToMatch, final InputStream stream, final PropertyAccessor propertyAccessor, final StreamingParserOptions parserOptions, final boolean parse) throws IOException, TLException {
        if (this.m_parser == null) {
            this.m_zipStream = new GZipInputStream(stream);
            // The document URI is stored and used for the suffix
            // lookup, mirroring next().
            this.m_documentURI = documentURI;
            CharArrayReference fileName = documentURI;
            if (Strings.endsWith(fileName, ".gz")) {
                fileName = fileName.getSubSequence(0, fileName.length() - ".gz".length());
            }
            if (this.m_defaultParser == null) {
                final ParserFactory parserFactory = AutoParserFactory.getParserFactory(runtime, fileName, true);
                assert parserFactory != null : "By contract, AutoParserFactory.getParserFactory should always return a factory.";
                this.m_parser = parserFactory.newParser(runtime, documentURI, ContentType.getContentType(AutoParserFactory.getExtension(fileName, true)));
            }
            else {
                this.m_parser = this.m_defaultParser;
            }
            if (this.m_parser.isComposite()) {
                return ((CompositeParser)this.m_parser).find(runtime, documentURI, valueToMatch, this.m_zipStream, propertyAccessor, parserOptions, true);
            }
            // A non-composite inner parser reports a match without looking at valueToMatch.
            return true;
        }
        else {
            if (this.m_parser.isComposite()) {
                return ((CompositeParser)this.m_parser).find(runtime, documentURI, valueToMatch, this.m_zipStream, propertyAccessor, parserOptions, false);
            }
            return false;
        }
    }
    
    public void parseNext(final QueryRuntime runtime, final CharArrayReference documentURI, final OutputSequence sequence, final InputStream stream, final PropertyAccessor propertyAccessor, final StreamingParserOptions parserOptions) throws IOException, TLException {
        // Both branches read from the wrapper stream, not the stream argument.
        if (this.m_parser.isComposite()) {
            ((CompositeParser)this.m_parser).parseNext(runtime, documentURI, sequence, this.m_zipStream, propertyAccessor, parserOptions);
        }
        else {
            this.m_parser.parse(runtime, documentURI, sequence, this.m_zipStream, propertyAccessor, parserOptions);
        }
    }
    
    @Override
	public void end() {
        // Only composite inner parsers hold state to end; m_parser is reset, so a later next()
        // opens the new stream and picks the inner parser again.
        if (this.m_parser != null && this.m_parser.isComposite()) {
            ((CompositeParser)this.m_parser).end();
        }
        this.m_parser = null;
    }
    
    /**
     * Inner parser for the current stream; null before the first next() or find() and after end().
     */
    private Parser m_parser;
    /**
     * Fixed inner parser from the constructor, or null to pick one per stream.
     */
    private Parser m_defaultParser;
    private CharArrayReference m_documentURI;
    private GZipInputStream m_zipStream;
}
