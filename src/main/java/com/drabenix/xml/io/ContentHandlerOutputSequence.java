/*
 * Turns depth-numbered events into nested SAX calls by keeping a stack of open elements and a
 * matching stack of their depths. An element is held back as pending while its namespace and
 * attribute events arrive. The next other event goes through closeAtDepth, which fires
 * startElement with the gathered attributes. It then ends every open element at that event's depth
 * or deeper, each followed by endPrefixMapping for its prefixes. SAX exceptions are wrapped in
 * TLException, and namespace or attribute events with no pending element are dropped.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.TypedValue;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the events stored into it on to a SAX content handler (and its lexical events, when the
 * handler is a {@link LexicalHandler} too). Items stored without a document node are reported
 * inside one SAX document, which {@link #setComplete()} ends.
 */
public class ContentHandlerOutputSequence extends AbstractOutputSequence
{
    private final ContentHandler m_contentHandler;
    private final LexicalHandler m_lexicalHandler;      // Null if the handler takes no lexical events.
    /**
     * Set by the first closeAtDepth at a real depth, and cleared by setComplete so that later
     * items start a fresh SAX document.
     */
    private boolean m_isDocumentStarted;
    private final List<String[]> m_elements;             // URI, local name, qualified name and prefixes of each open element.
    private final List<Integer> m_depths;                // Depth of each open element.
    /**
     * URI, local name and qualified name; null once startElement has fired.
     */
    private String[] m_pending;                          // Element whose namespaces and attributes are arriving.
    /**
     * A new instance for each element, filled by storeAttribute and passed to startElement.
     */
    private AttributesImpl m_attributes;
    private final List<String> m_prefixes;               // Prefixes declared on the pending element.

    public ContentHandlerOutputSequence(ContentHandler contentHandler)
    {
        assert contentHandler != null : "ContentHandlerOutputSequence::ContentHandlerOutputSequence(): contentHandler is null.";
        m_contentHandler = contentHandler;
        // Without a lexical handler, comments are dropped and CDATA is reported as plain
        // characters.
        m_lexicalHandler = contentHandler instanceof LexicalHandler ? (LexicalHandler) contentHandler : null;
        m_elements = new ArrayList<String[]>();
        m_depths = new ArrayList<Integer>();
        m_prefixes = new ArrayList<String>();
    }

    public void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor) throws TLException
    {
        // Depth 0 ends every open element at depth 0 or more and starts the SAX document if
        // needed. The base URI and properties are not reported.
        closeAtDepth(0);
    }

    public void endDocument() throws TLException
    {
        closeAtDepth(0);
    }

    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        // Fires any earlier pending element, then ends siblings and deeper elements. With open
        // depths 1, 2, 3, a new element at depth 2 ends those at 3 and 2 and leaves 1 open.
        closeAtDepth(depth);
        final CharArrayReference uri = name.getNamespaceURI();
        final String localName = name.getLocalName().toString();
        // The qualified name is prefix:local when the prefix is non-empty, else just the local
        // name. A null namespace URI becomes the empty string, as SAX uses for no namespace.
        m_pending = new String[] {uri != null ? uri.toString() : "", localName,
                                  prefix != null && prefix.length() > 0 ? prefix + ":" + localName : localName};
        m_attributes = new AttributesImpl();
        m_prefixes.clear();
        // The depth is pushed now but the names only when the element fires. closeAtDepth fires a
        // pending element before popping, so each popped depth has a matching name entry.
        m_depths.add(Integer.valueOf(depth));
    }

    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
        if (m_pending == null)
            return;
        final String name = prefix != null ? prefix.toString() : "";
        try
         {
            // The mapping starts before startElement, as SAX orders them. The prefix is remembered
            // so that endPrefixMapping follows the element's endElement.
            m_contentHandler.startPrefixMapping(name, uri != null ? uri.toString() : "");
         }
        catch (SAXException e)
         {
            throw new TLException(e);
         }
        m_prefixes.add(name);
    }

    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
        if (m_pending == null)
            return;
        final CharArrayReference uri = name.getNamespaceURI();
        final String localName = name.getLocalName().toString();
        // Every attribute is typed CDATA whatever its annotation, and the value must not be null.
        m_attributes.addAttribute(uri != null ? uri.toString() : "", localName,
                                  prefix != null && prefix.length() > 0 ? prefix + ":" + localName : localName,
                                  "CDATA", value.toString());
    }

    public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        closeAtDepth(depth);
        characters(value);
    }

    public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        // Whitespace is reported just like text, through characters.
        storeText(nodeId, value, depth, complete);
    }

    public void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        closeAtDepth(depth);
        try
         {
            // Without a lexical handler the content still reaches characters; only the CDATA
            // bounds are lost.
            if (m_lexicalHandler != null)
                m_lexicalHandler.startCDATA();
            characters(value);
            if (m_lexicalHandler != null)
                m_lexicalHandler.endCDATA();
         }
        catch (SAXException e)
         {
            throw new TLException(e);
         }
    }

    public void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        closeAtDepth(depth);
        try
         {
            // Comments go only to a lexical handler. Even when one is dropped, open elements at
            // this depth have already been ended.
            if (m_lexicalHandler != null)
                m_lexicalHandler.comment(value.getArray(), value.getOffset(), value.getLength());
         }
        catch (SAXException e)
         {
            throw new TLException(e);
         }
    }

    public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                        CharArrayReference separator, boolean complete) throws TLException
    {
        closeAtDepth(depth);
        try
         {
            // The separator is not reported, and the target and value must not be null.
            m_contentHandler.processingInstruction(target.toString(), value.toString());
         }
        catch (SAXException e)
         {
            throw new TLException(e);
         }
    }

    public void storeTypedValue(TypedValue value) throws TLException
    {
        // A typed value ends every open element, then is reported as characters.
        closeAtDepth(0);
        characters(value);
    }

    /**
     * Ends the open elements and the SAX document.
     */
    public void setComplete() throws TLException
    {
        // Integer.MIN_VALUE ends every open element, since any depth is at least that. It is also
        // the one depth that never starts a SAX document, so completing with no events emits
        // nothing.
        closeAtDepth(Integer.MIN_VALUE);
        if (m_isDocumentStarted)
         {
            // Cleared before endDocument, so the flag is already reset even if the handler throws.
            m_isDocumentStarted = false;
            try
             {
                m_contentHandler.endDocument();
             }
            catch (SAXException e)
             {
                throw new TLException(e);
             }
         }
    }

    private void characters(CharArrayReference value) throws TLException
    {
        try
         {
            // Passes the reference's backing array slice straight to the handler.
            m_contentHandler.characters(value.getArray(), value.getOffset(), value.getLength());
         }
        catch (SAXException e)
         {
            throw new TLException(e);
         }
    }

    /**
     * Starts the SAX document if needed and the pending element, then ends the open elements at
     * the depth or deeper.
     */
    private void closeAtDepth(int depth) throws TLException
    {
        try
         {
            // Starting here means the first real event of any kind opens the SAX document.
            if (!m_isDocumentStarted && depth != Integer.MIN_VALUE)
             {
                m_isDocumentStarted = true;
                m_contentHandler.startDocument();
             }
            if (m_pending != null)
             {
                m_contentHandler.startElement(m_pending[0], m_pending[1], m_pending[2], m_attributes);
                // The prefixes are kept after the three names so the end loop can unmap them; e.g.
                // two prefixes give a five-entry array.
                final String[] element = new String[3 + m_prefixes.size()];
                System.arraycopy(m_pending, 0, element, 0, 3);
                for (int i = 0; i < m_prefixes.size(); i++)
                    element[3 + i] = m_prefixes.get(i);
                m_elements.add(element);
                m_pending = null;
             }
            // The >= test also ends an element at the same depth as the incoming event, which is a
            // sibling of it.
            while (!m_depths.isEmpty() && m_depths.get(m_depths.size() - 1).intValue() >= depth)
             {
                m_depths.remove(m_depths.size() - 1);
                final String[] element = m_elements.remove(m_elements.size() - 1);
                m_contentHandler.endElement(element[0], element[1], element[2]);
                for (int i = 3; i < element.length; i++)
                    m_contentHandler.endPrefixMapping(element[i]);
             }
         }
        catch (SAXException e)
         {
            throw new TLException(e);
         }
    }
}
