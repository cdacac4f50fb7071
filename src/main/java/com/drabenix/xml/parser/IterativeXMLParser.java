/*
 * Pulls events from the JDK's StAX reader and replays them as SAX-style calls on a handler that
 * writes into the output sequence, one reader event per call to next(). The first call only builds
 * the reader and the handler and starts the document. Later calls map element, text, CDATA,
 * comment and processing-instruction events. END_DOCUMENT ends the document, closes the reader and
 * marks the sequence complete. setOutputSequence and setParserContext must be called before the
 * first next(). Any error ends the iteration.
 */
package com.drabenix.xml.parser;

import com.drabenix.error.TLException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceContentHandler;
import com.drabenix.xml.parser.io.AutoDetectionReader;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads XML text into an output sequence one event at a time, as {@link XMLParser} does in one
 * go. Built on the JDK's streaming (StAX) parser.
 */
public class IterativeXMLParser
{
    private final InputStream m_inputStream;
    private OutputSequence m_outputSequence;
    private ParserContext m_parserContext;             // May be null.
    private XMLStreamReader m_reader;                  // Null until the first event is read.
    private OutputSequenceContentHandler m_handler;
    /**
     * Once true, next() returns false at once, both after the end and after an error.
     */
    private boolean m_isDone;

    public IterativeXMLParser(InputStream inputStream)
    {
        m_inputStream = inputStream;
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
     * Reads the next event into the output sequence; at the end, completes the sequence.
     *
     * @return False once the input is exhausted.
     */
    public boolean next() throws IOException, TLException
    {
        if (m_isDone)
            return false;
        try
         {
            if (m_reader == null)
             {
                final XMLInputFactory factory = XMLInputFactory.newInstance();
                // With coalescing off, one run of text may arrive as several CHARACTERS events,
                // each forwarded separately. CDATA sections also stay apart from the surrounding
                // text, so they can be bracketed below.
                factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
                // The reader is asked not to process DTDs.
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
                m_reader = factory.createXMLStreamReader(new AutoDetectionReader(m_inputStream));
                // The handler captures m_outputSequence here, so a later setOutputSequence does
                // not redirect the events of this parse.
                m_handler = new OutputSequenceContentHandler(m_outputSequence);
                m_handler.startDocument();
                // This call reads no XML event. It returns true so that the caller asks again.
                return true;
             }
            // Event types not listed here fall through to default: they are dropped and next()
            // still returns true.
            switch (m_reader.next())
             {
                case XMLStreamConstants.START_ELEMENT:
                    startElement();
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    m_handler.endElement(m_reader.getNamespaceURI(), m_reader.getLocalName(), qName(m_reader.getPrefix(),
                                                                                                    m_reader.getLocalName()));
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.SPACE:
                    // The reader's text array is only valid until it advances, so the handler must
                    // use it within this call.
                    m_handler.characters(m_reader.getTextCharacters(), m_reader.getTextStart(), m_reader.getTextLength());
                    break;
                case XMLStreamConstants.CDATA:
                    // Wrapping the text in start and end CDATA calls lets the handler record it as
                    // a CDATA section rather than plain text.
                    m_handler.startCDATA();
                    m_handler.characters(m_reader.getTextCharacters(), m_reader.getTextStart(), m_reader.getTextLength());
                    m_handler.endCDATA();
                    break;
                case XMLStreamConstants.COMMENT:
                    m_handler.comment(m_reader.getTextCharacters(), m_reader.getTextStart(), m_reader.getTextLength());
                    break;
                case XMLStreamConstants.PROCESSING_INSTRUCTION:
                    m_handler.processingInstruction(m_reader.getPITarget(), m_reader.getPIData());
                    break;
                case XMLStreamConstants.END_DOCUMENT:
                    // The flag is set before the handler calls, so the parser stops even if
                    // endDocument throws.
                    m_isDone = true;
                    m_handler.endDocument();
                    m_reader.close();
                    // This is reached only at a normal end. After an error, the sequence is not
                    // marked complete here.
                    m_outputSequence.setComplete();
                    return false;
                default:
                    break;
             }
            return true;
         }
        catch (XMLStreamException e)
         {
            m_isDone = true;
            // Line and column are -1 when the stream exception carries no location.
            final WellFormedException wfe = WellFormedException.notWellFormed(e.getMessage(),
                e.getLocation() != null ? e.getLocation().getLineNumber() : -1,
                e.getLocation() != null ? e.getLocation().getColumnNumber() : -1, e);
            // Reported at level 1. With no context, or a context that returns false, the exception
            // is thrown. Otherwise next() returns false and the iteration ends.
            if (m_parserContext == null || !m_parserContext.addMessage(1, wfe))
                throw wfe;
            return false;
         }
        catch (SAXException e)
         {
            m_isDone = true;
            // A TLException raised inside the handler and wrapped in SAX is unwrapped, so the
            // caller sees the original.
            if (e.getException() instanceof TLException)
                throw (TLException) e.getException();
            throw new TLException(e);
         }
    }

    private void startElement() throws SAXException
    {
        // The element's namespace declarations are announced before its startElement, in the order
        // SAX uses. A null prefix, which marks the default namespace, becomes "".
        for (int i = 0; i < m_reader.getNamespaceCount(); i++)
            m_handler.startPrefixMapping(m_reader.getNamespacePrefix(i) != null ? m_reader.getNamespacePrefix(i) : "",
                                         m_reader.getNamespaceURI(i));
        // Every attribute gets the type "CDATA", since no DTD supplies types.
        final AttributesImpl attributes = new AttributesImpl();
        for (int i = 0; i < m_reader.getAttributeCount(); i++)
         {
            final String uri = m_reader.getAttributeNamespace(i);
            attributes.addAttribute(uri != null ? uri : "", m_reader.getAttributeLocalName(i),
                                    qName(m_reader.getAttributePrefix(i), m_reader.getAttributeLocalName(i)), "CDATA",
                                    m_reader.getAttributeValue(i));
         }
        final String uri = m_reader.getNamespaceURI();
        m_handler.startElement(uri != null ? uri : "", m_reader.getLocalName(),
                               qName(m_reader.getPrefix(), m_reader.getLocalName()), attributes);
    }

    /**
     * For example, prefix "x" with local name "a" gives "x:a", while a null or empty prefix gives
     * just "a".
     */
    private static String qName(String prefix, String localName)
    {
        return prefix != null && prefix.length() > 0 ? prefix + ':' + localName : localName;
    }
}
