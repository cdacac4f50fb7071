/*
 * Turns a SAX parse, with its lexical events for comments, CDATA and the DTD, into output sequence
 * events. A start tag is held back until the next event shows whether the element has content;
 * text is gathered across characters() calls; namespace mappings are collected until the element
 * they belong to is stored. All of this goes through flush(). Node ids count up from 1 within a
 * document, and m_depth rises when an element with content is stored and falls at its end tag.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.AttributesImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores SAX events (with the lexical ones: comments, CDATA, DTD) into an output sequence: a
 * document node whose children are at depth 0, each element's namespace declarations and
 * attributes one deeper than the element, each text, CDATA section, comment and processing
 * instruction as one complete node. An element is stored once the next event tells whether it is
 * empty. The output sequence is not completed.
 */
public class OutputSequenceContentHandler extends DefaultHandler2
{
    /**
     * Used directly by subclasses too.
     */
    protected OutputSequence m_outputSequence;
    /**
     * Last id given; each stored node takes the next one.
     */
    protected int m_nodeId;
    protected int m_depth;                      // Depth of the current content.
    private QNameTable m_nameTable;
    private final StringBuilder m_text = new StringBuilder();
    private boolean m_inCData;
    private boolean m_inDTD;
    private boolean m_isDocumentStored;
    // The element whose start tag has been read but not stored.
    private String m_pendingName;
    private String m_pendingURI;
    private String m_pendingLocalName;
    private Attributes m_pendingAttributes;
    /**
     * Cleared once the element these mappings belong to has been stored.
     */
    private final List<String> m_namespaces = new ArrayList<String>();     // Pairs of prefix, URI.

    public OutputSequenceContentHandler(OutputSequence outputSequence)
    {
        m_outputSequence = outputSequence;
    }

    /**
     * Stores the document node; returns false if none is stored.
     */
    protected boolean storeDocument() throws TLException
    {
        // The document is stored with no base URI.
        m_outputSequence.storeDocument(null, NullPropertyAccessor.getInstance());
        return true;
    }

    /**
     * Returns the name table element and attribute names are taken from.
     */
    protected QNameTable getNameTable()
    {
        final QNameTable nameTable = m_outputSequence.getNameTable();
        // Without a table from the sequence, a new empty table is made for this document's names.
        return nameTable != null ? nameTable : new QNameTable();
    }

    public void startDocument() throws SAXException
    {
        try
         {
            // Counters are reset, so ids restart from 1 in each document parsed by the same
            // handler.
            m_nodeId = 0;
            m_depth = 0;
            m_nameTable = getNameTable();
            m_isDocumentStored = storeDocument();
         }
        catch (TLException e)
         {
            throw new SAXException(e);
         }
    }

    public void endDocument() throws SAXException
    {
        try
         {
            flush(false);
            if (m_isDocumentStored)
                m_outputSequence.endDocument();
         }
        catch (TLException e)
         {
            throw new SAXException(e);
         }
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        flush(false);       // A pending element is the parent: the mapping belongs to the next one.
        m_namespaces.add(prefix);
        m_namespaces.add(uri);
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        flush(false);
        m_pendingName = qName;
        m_pendingURI = uri;
        m_pendingLocalName = localName;
        // Copied because SAX only promises the Attributes object for the length of this call.
        m_pendingAttributes = new AttributesImpl(attributes);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // true stores a still-pending element as empty, as no content came. For <a/>, a is stored
        // empty at depth 0, depth goes to 1, then back to 0. For <a>x</a>, characters() stores a
        // at depth 0 and the depth becomes 1; here "x" is stored at depth 1, then the depth
        // returns to 0.
        flush(true);
        // Undoes the increment made when the element was stored.
        m_depth--;
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (m_inDTD)
            return;
        // The flush runs only for a pending element, so text split over several calls builds up in
        // one buffer and becomes one text node.
        if (m_pendingName != null)
            flush(false);
        m_text.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        characters(ch, start, length);
    }

    public void startCDATA() throws SAXException
    {
        // Text read before the section is stored first, so the buffer holds only the section's
        // content.
        flush(false);
        m_inCData = true;
    }

    public void endCDATA() throws SAXException
    {
        try
         {
            // The whole section becomes one node, as flush() leaves the buffer alone while
            // m_inCData is set.
            m_outputSequence.storeCData(++m_nodeId, new CharString(m_text), m_depth, true);
            m_text.setLength(0);
            m_inCData = false;
         }
        catch (TLException e)
         {
            throw new SAXException(e);
         }
    }

    public void comment(char[] ch, int start, int length) throws SAXException
    {
        if (m_inDTD)
            return;
        flush(false);
        try
         {
            m_outputSequence.storeComment(++m_nodeId, new CharString(ch, start, length), m_depth, true);
         }
        catch (TLException e)
         {
            throw new SAXException(e);
         }
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
        flush(false);
        try
         {
            // A null data becomes an empty value; the target and value are always separated by one
            // space.
            m_outputSequence.storePI(++m_nodeId, new CharString(target), new CharString(data != null ? data : ""),
                                     m_depth, CharArrayReference.SPACE, true);
         }
        catch (TLException e)
         {
            throw new SAXException(e);
         }
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException
    {
        m_inDTD = true;
        // For a public id "p" and system id "s" this gives PUBLIC "p" "s"; with only "s" it gives
        // SYSTEM "s"; with neither it is null.
        final String externalId = publicId != null ? "PUBLIC \"" + publicId + "\" \"" + systemId + '"'
                                : systemId != null ? "SYSTEM \"" + systemId + '"' : null;
        try
         {
            // The whole external id is given as the public id argument, and the system id argument
            // is null.
            m_outputSequence.storeDocTypeDeclaration(++m_nodeId, new CharString(name),
                                                     externalId != null ? new CharString(externalId) : null, null,
                                                     null, true);
         }
        catch (TLException e)
         {
            throw new SAXException(e);
         }
    }

    public void endDTD()
    {
        m_inDTD = false;
    }

    /**
     * Stores the pending element (empty if <code>isEmpty</code>) or the pending text.
     */
    protected void flush(boolean isEmpty) throws SAXException
    {
        try
         {
            // A pending element comes before any text; text is held back while a CDATA section is
            // open.
            if (m_pendingName != null)
                storeElement(isEmpty);
            else if (m_text.length() > 0 && !m_inCData)
             {
                m_outputSequence.storeText(++m_nodeId, new CharString(m_text), m_depth, true);
                m_text.setLength(0);
             }
         }
        catch (TLException e)
         {
            throw new SAXException(e);
         }
    }

    private void storeElement(boolean isEmpty) throws TLException
    {
        final String name = m_pendingName;
        // Cleared first, so that the element is stored at most once.
        m_pendingName = null;
        final int colon = name.indexOf(':');
        m_outputSequence.storeElement(++m_nodeId, colon > 0 ? new CharString(name.substring(0, colon)) : null,
                                      getName(m_pendingURI, localName(m_pendingLocalName, name)), m_depth, null, isEmpty);
        // The mappings gathered since the last flush are this element's declarations, stored one
        // level deeper; an empty prefix (the default namespace) is passed as null.
        for (int i = 0; i < m_namespaces.size(); i += 2)
         {
            final String prefix = m_namespaces.get(i);
            m_outputSequence.storeNamespace(++m_nodeId, prefix.length() > 0 ? new CharString(prefix) : null,
                                            new CharString(m_namespaces.get(i + 1)), m_depth + 1, null, true);
         }
        m_namespaces.clear();
        for (int i = 0; i < m_pendingAttributes.getLength(); i++)
         {
            final String qName = m_pendingAttributes.getQName(i);
            // Namespace declarations reported as attributes are skipped, because the prefix
            // mappings have already stored them.
            if (qName.equals("xmlns") || qName.startsWith("xmlns:"))
                continue;
            final int index = qName.indexOf(':');
            m_outputSequence.storeAttribute(++m_nodeId, index > 0 ? new CharString(qName.substring(0, index)) : null,
                                            getName(m_pendingAttributes.getURI(i),
                                                    localName(m_pendingAttributes.getLocalName(i), qName)),
                                            new CharString(m_pendingAttributes.getValue(i)), m_depth + 1, null, null,
                                            true);
         }
        m_pendingAttributes = null;
        // Makes the depth of the element's content one more than its own; endElement() takes it
        // back.
        m_depth++;
    }

    private QName getName(String uri, String localName)
    {
        // An empty namespace URI is looked up as null, meaning no namespace.
        return m_nameTable.get(uri == null || uri.length() == 0 ? null : uri, localName);
    }

    /**
     * Returns the local name SAX gave, or the part of the qualified name after its prefix.
     */
    private static String localName(String localName, String qName)
    {
        // For "p:a" this gives "a"; for "a", indexOf returns -1, so the whole name is kept.
        return localName != null && localName.length() > 0 ? localName : qName.substring(qName.indexOf(':') + 1);
    }
}
