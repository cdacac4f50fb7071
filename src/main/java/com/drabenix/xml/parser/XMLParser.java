package com.drabenix.xml.parser;

import com.drabenix.error.TLException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.StackTraceElement;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceContentHandler;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.io.AutoDetectionReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads XML text into an output sequence: a document node whose children are at depth 0, each
 * element's namespace declarations and attributes one deeper than the element, every text,
 * CDATA section, comment and processing instruction as one complete node. Byte streams are
 * decoded as their byte order mark or XML declaration says. Text that is not well-formed raises a
 * {@link WellFormedException} unless the parser context absorbs it. Built on the JDK's SAX parser.
 * While on an execution stack, a cancellation request stops it at the next node.
 */
public class XMLParser implements ExecutionUnit
{
    /**
     * Shared by all parsers. SAXParserFactory is not thread-safe, hence the lock around
     * newSAXParser.
     */
    private static final SAXParserFactory FACTORY = SAXParserFactory.newInstance();

    static {
        // Namespace aware, so elements and attributes arrive with URI and local name.
        FACTORY.setNamespaceAware(true);
    }

    private OutputSequence m_outputSequence;
    private ParserContext m_parserContext;                // May be null.
    private Reader m_reader;                              // The input, null if none is set.
    private CharArrayReference m_documentURI;
    private PropertyAccessor m_propertyAccessor;
    private boolean m_suppressSetComplete;
    /**
     * True by default: an external DTD subset is read unless turned off.
     */
    private boolean m_isExternalSubsetResolved;
    private boolean m_isDocumentStored;                   // True once startDocument stored a document node.
    /**
     * Volatile so a cancel made from another thread is seen by the parsing one.
     */
    private volatile CancellationRequest m_cancellationRequest;

    public XMLParser(OutputSequence outputSequence)
    {
        this(outputSequence, (ParserContext) null);
    }

    public XMLParser(OutputSequence outputSequence, ParserContext parserContext)
    {
        assert outputSequence != null : "XMLParser::XMLParser(): outputSequence is null.";
        m_outputSequence = outputSequence;
        m_parserContext = parserContext;
        m_propertyAccessor = NullPropertyAccessor.getInstance();
        m_isExternalSubsetResolved = true;
    }

    public XMLParser(OutputSequence outputSequence, InputStream inputStream)
    {
        this(outputSequence, inputStream, null);
    }

    public XMLParser(OutputSequence outputSequence, InputStream inputStream, ParserContext parserContext)
    {
        this(outputSequence, parserContext);
        setStream(inputStream);
    }

    public XMLParser(OutputSequence outputSequence, Reader reader)
    {
        this(outputSequence, (ParserContext) null);
        setStream(reader);
    }

    public final void setOutputSequence(OutputSequence outputSequence)
    {
        m_outputSequence = outputSequence;
    }

    public final void setParserContext(ParserContext parserContext)
    {
        m_parserContext = parserContext;
    }

    /**
     * Sets a byte stream to parse; its encoding is detected when parsing starts.
     */
    public final void setStream(InputStream inputStream)
    {
        // Wrapped so no byte is read until parsing starts.
        m_reader = new DetectingReader(inputStream);
    }

    /**
     * Sets a character stream to parse.
     */
    public final void setStream(Reader reader)
    {
        m_reader = reader;
    }

    /**
     * Forgets the stream; the caller owns and closes it.
     */
    public void resetStream() throws IOException
    {
        // The stream is not closed.
        m_reader = null;
    }

    /**
     * Sets the URI the document node is stored with.
     */
    public final void setDocumentURI(CharArrayReference documentURI)
    {
        m_documentURI = documentURI;
    }

    /**
     * Sets the properties the document node is stored with.
     */
    public final void associate(PropertyAccessor propertyAccessor)
    {
        m_propertyAccessor = propertyAccessor != null ? propertyAccessor : NullPropertyAccessor.getInstance();
    }

    /**
     * If true, parsing does not call setComplete on the output sequence.
     */
    public final void suppressSetComplete(boolean suppress)
    {
        m_suppressSetComplete = suppress;
    }

    /**
     * If false, an external DTD subset is not read.
     */
    public final void setIsExternalSubsetResolved(boolean isResolved)
    {
        m_isExternalSubsetResolved = isResolved;
    }

    public StackTraceElement getStackTraceElement()
    {
        return new StackTraceElement(describe());
    }

    public void describe(Writer writer) throws IOException
    {
        writer.write(describe());
    }

    /**
     * Makes the parse stop at the next node.
     */
    public void cancel(CancellationRequest request)
    {
        m_cancellationRequest = request;
    }

    public boolean isInteractive()
    {
        return false;
    }

    private String describe()
    {
        return "parsing XML" + (m_documentURI != null ? " " + m_documentURI : "");
    }

    /**
     * Stores the document node. Overridden to parse a fragment without one.
     */
    protected void startDocument() throws TLException
    {
        // A subclass that does not call this leaves m_isDocumentStored false, and then no XML
        // declaration is stored either.
        m_outputSequence.storeDocument(m_documentURI, m_propertyAccessor);
        m_isDocumentStored = true;
    }

    /**
     * Parses the stream set last into the output sequence.
     */
    public void parse() throws TLException, IOException
    {
        assert m_reader != null : "XMLParser::parse(): no stream set.";
        final Handler handler = new Handler();
        // Cleared so a cancel from an earlier run does not stop this one.
        m_cancellationRequest = null;
        // Reset on every run, since an override of startDocument may store nothing.
        m_isDocumentStored = false;
        try
         {
            final XMLReader reader;
            synchronized (FACTORY)
             {
                reader = FACTORY.newSAXParser().getXMLReader();
             }
            reader.setContentHandler(handler);
            reader.setErrorHandler(handler);
            // Comments and CDATA boundaries reach the handler only through this lexical-handler
            // property.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            // When false, the external subset is not loaded, so defaults and entities declared
            // there stay unknown.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                              m_isExternalSubsetResolved);
            // Without a context, external entities are resolved by the SAX parser itself.
            if (m_parserContext != null)
                reader.setEntityResolver(handler);
            // The stream stays the caller's to close (an archive's entries share one stream).
            final BufferedReader input = new BufferedReader(m_reader) {
                public void close() {}
            };
            // Read ahead and then reset, so the SAX parser still sees the declaration; SAX does
            // not report it as an event.
            handler.m_declaration = readDeclaration(input);
            reader.parse(new InputSource(input));
         }
        catch (SAXException e)
         {
            // SAX wraps exceptions thrown from handler callbacks; those are rethrown as their own
            // types.
            Throwable cause = e.getException() != null ? e.getException() : e.getCause();
            if (cause instanceof TLException)
                throw (TLException) cause;
            if (cause instanceof IOException)
                throw (IOException) cause;
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            // Errors that fatalError already sent to the context are not reported twice.
            if (!handler.m_isReported)
                report(WellFormedException.notWellFormed(e.getMessage(), -1, -1, e));
         }
        catch (ParserConfigurationException e)
         {
            throw new TLException(e);
         }
        // Also reached after an absorbed error, so the sequence is completed with whatever was
        // stored.
        if (!m_suppressSetComplete)
            m_outputSequence.setComplete();
    }

    /**
     * Reports a well-formedness error to the context, and throws it unless the context absorbs it.
     */
    private void report(WellFormedException e) throws WellFormedException
    {
        if (m_parserContext == null || !m_parserContext.addMessage(1, e))
            throw e;
    }

    /**
     * Returns the XML declaration at the start of the input, or null; leaves the input unread.
     */
    private static String readDeclaration(BufferedReader input) throws IOException
    {
        // An XML declaration longer than 512 characters is not found.
        final int limit = 512;
        input.mark(limit);
        final char[] buffer = new char[limit];
        int length = 0;
        // read may return fewer characters than asked, so loop until the limit or the end of
        // input.
        for (int n; length < limit && (n = input.read(buffer, length, limit - length)) > 0; )
            length += n;
        input.reset();
        final String text = new String(buffer, 0, length);
        final int end = text.indexOf("?>");
        // The sixth character must be whitespace, so <?xml-stylesheet ...?> is not taken for a
        // declaration. Example: <?xml version='1.0'?><a/> gives <?xml version='1.0'?>.
        if (text.startsWith("<?xml") && text.length() > 5 && Character.isWhitespace(text.charAt(5)) && end > 0)
            return text.substring(0, end + 2);
        return null;
    }

    /**
     * Returns the value of a pseudo-attribute of an XML declaration, or null.
     */
    private static CharArrayReference pseudoAttribute(String declaration, String name)
    {
        // Example: in <?xml version="1.0"?> the name is found at 6, '=' at 13, the quote at 14 and
        // the closing quote at 18, giving 1.0.
        int i = declaration.indexOf(name);
        if (i < 0)
            return null;
        // A missing '=' gives -1 + 1 = 0, which the next check rejects.
        i = declaration.indexOf('=', i) + 1;
        while (i < declaration.length() && Character.isWhitespace(declaration.charAt(i)))
            i++;
        if (i <= 0 || i >= declaration.length())
            return null;
        // The value ends at the next occurrence of its opening quote, single or double.
        final int end = declaration.indexOf(declaration.charAt(i), i + 1);
        return end > i ? new CharString(declaration.substring(i + 1, end)) : null;
    }

    /**
     * Turns SAX events into output sequence events, reporting errors to the parser context.
     */
    private final class Handler extends OutputSequenceContentHandler
    {
        String m_declaration;                       // The XML declaration, or null.
        boolean m_isReported;                       // True once an error went to the context.

        Handler()
        {
            super(XMLParser.this.m_outputSequence);
        }

        protected QNameTable getNameTable()
        {
            // The output sequence's own table wins; the context's is used only when the sequence
            // has none.
            if (m_outputSequence.getNameTable() == null && m_parserContext != null
                && m_parserContext.getNameTable() != null)
                return m_parserContext.getNameTable();
            return super.getNameTable();
        }

        protected boolean storeDocument() throws TLException
        {
            XMLParser.this.startDocument();
            // No declaration is stored when an override of startDocument stored no document node.
            if (m_declaration != null && m_isDocumentStored)
                m_outputSequence.storeXMLDeclaration(++m_nodeId, pseudoAttribute(m_declaration, "version"),
                                                     pseudoAttribute(m_declaration, "encoding"),
                                                     pseudoAttribute(m_declaration, "standalone"),
                                                     new CharString(m_declaration));
            return m_isDocumentStored;
        }

        protected void flush(boolean isEmpty) throws SAXException
        {
            // Checked before each node is written, so a cancel takes effect at the next node.
            if (m_cancellationRequest != null)
                m_cancellationRequest.doCancelRequest();
            super.flush(isEmpty);
        }

        public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId)
            throws SAXException, IOException
        {
            try
             {
                // Each external entity is read through the context by system id. A null stream
                // lets the SAX parser resolve it itself.
                final InputStream stream = m_parserContext.read(new CharString(systemId));
                if (stream == null)
                    return null;
                final InputSource source = new InputSource(stream);
                source.setSystemId(systemId);
                return source;
             }
            catch (TLException e)
             {
                // Wrapped so parse() can unwrap it and rethrow the TLException.
                throw new SAXException(e);
             }
        }

        public void warning(SAXParseException e)
        {
            // Warnings go at level 3 and are never thrown, whatever addMessage returns.
            if (m_parserContext != null)
                m_parserContext.addMessage(3, WellFormedException.notWellFormed(e.getMessage(), e.getLineNumber(),
                                                                                 e.getColumnNumber(), e));
        }

        public void error(SAXParseException e) throws SAXException
        {
            // Recoverable errors are handled as fatal ones.
            fatalError(e);
        }

        public void fatalError(SAXParseException e) throws SAXException
        {
            // Set before reporting, so parse() does not report again even when report throws.
            m_isReported = true;
            try
             {
                report(WellFormedException.notWellFormed(e.getMessage(), e.getLineNumber(), e.getColumnNumber(), e));
             }
            catch (TLException tle)
             {
                throw new SAXException(tle);
             }
        }
    }

    /**
     * Decodes a byte stream in the encoding it declares, detected on the first read.
     */
    private static final class DetectingReader extends Reader
    {
        private final InputStream m_inputStream;
        private Reader m_reader;

        DetectingReader(InputStream inputStream)
        {
            m_inputStream = inputStream;
        }

        public int read(char[] buffer, int offset, int length) throws IOException
        {
            if (m_reader == null)
                m_reader = new AutoDetectionReader(m_inputStream);
            return m_reader.read(buffer, offset, length);
        }

        public void close() throws IOException
        {
            // parse() wraps this reader in one whose close does nothing, so parsing never reaches
            // this.
            m_inputStream.close();
        }
    }
}
