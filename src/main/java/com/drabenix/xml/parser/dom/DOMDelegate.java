/*
 * Turns a stream of store calls into a W3C DOM tree. A namespace-aware Document is made lazily by
 * getOwner and filled as the calls arrive. m_elements keeps the open element at each depth, so
 * attributes, namespace declarations and child nodes find their parent by depth. m_text gathers
 * the pieces of a text, CDATA, comment or processing instruction node until the call marked
 * complete. storeDocument starts a fresh document, and getDocument hands the current one over and
 * clears the document and the element stack, so the next call builds a new tree.
 */
package com.drabenix.xml.parser.dom;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a DOM document from the events stored into it. An element stored without a document
 * node becomes the root of a new document. {@link #getDocument()} hands the document over; the
 * next event starts a new one.
 */
public class DOMDelegate extends AbstractOutputSequence
{
    /**
     * DOM requires namespace declaration attributes, named xmlns or xmlns:prefix, to be put in
     * this namespace.
     */
    private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

    private Document m_document;
    private final List<Element> m_elements;    // The open element at each depth.
    private final StringBuilder m_text;        // Text of an incomplete text or CDATA node.

    public DOMDelegate()
    {
        m_elements = new ArrayList<Element>();
        m_text = new StringBuilder();
    }

    /**
     * Returns the document built, or null if nothing was stored since the last call.
     */
    public Document getDocument()
    {
        // Clearing the stack keeps elements of the handed-over tree from becoming parents in the
        // next one.
        final Document document = m_document;
        m_document = null;
        m_elements.clear();
        return document;
    }

    public void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor) throws TLException
    {
        m_document = null;
        m_elements.clear();
        // Makes the new document at once, so getDocument returns an empty document rather than
        // null even if no element follows.
        getOwner();
    }

    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        final Document document = getOwner();
        final CharArrayReference uri = name.getNamespaceURI();
        // Prefix x and local name a give x:a; with no prefix or an empty one, the local name alone
        // is used, and an empty namespace URI becomes null (no namespace).
        final String qName = (prefix != null && prefix.length() > 0 ? prefix + ":" : "") + name.getLocalName();
        final Element element = document.createElementNS(uri != null && uri.length() > 0 ? uri.toString() : null,
                                                         qName);
        append(depth, element);
        // Drops the elements at this depth and deeper, which this sibling closes, so the new
        // element sits at index depth; for example, the root at depth 0 goes to index 0, and
        // children at depth 1 find it through getParent(1).
        while (m_elements.size() > depth)
            m_elements.remove(m_elements.size() - 1);
        m_elements.add(element);
    }

    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
        // Declarations are one deeper than their element, so getParent maps them back to it; with
        // no such element they are ignored.
        final Element element = getParent(depth);
        if (element != null)
            element.setAttributeNS(XMLNS_URI, prefix != null && prefix.length() > 0 ? "xmlns:" + prefix : "xmlns",
                                   uri != null ? uri.toString() : "");
    }

    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
        final Element element = getParent(depth);
        if (element == null)
            return;
        final CharArrayReference uri = name.getNamespaceURI();
        final String qName = (prefix != null && prefix.length() > 0 ? prefix + ":" : "") + name.getLocalName();
        final String namespaceURI = uri != null && uri.length() > 0 ? uri.toString() : null;
        // Looks the attribute up by namespace and local name, since the prefix may differ; a new
        // attribute starts from the empty string.
        final String previous = element.hasAttributeNS(namespaceURI, name.getLocalName().toString())
                                ? element.getAttributeNS(namespaceURI, name.getLocalName().toString()) : "";
        // An incomplete value is continued by the next call for the same attribute.
        element.setAttributeNS(namespaceURI, qName, previous + value);
    }

    public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        // m_text is shared by text, CDATA, comment and processing instruction nodes, so the pieces
        // of one node must arrive one after another, ending with the complete one.
        m_text.append(value);
        if (complete)
         {
            append(depth, getOwner().createTextNode(m_text.toString()));
            m_text.setLength(0);
         }
    }

    public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        // White space at depth 0 lies outside the document element and is not kept.
        if (depth > 0)
            storeText(nodeId, value, depth, complete);
    }

    public void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_text.append(value);
        if (complete)
         {
            append(depth, getOwner().createCDATASection(m_text.toString()));
            m_text.setLength(0);
         }
    }

    public void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_text.append(value);
        if (complete)
         {
            append(depth, getOwner().createComment(m_text.toString()));
            m_text.setLength(0);
         }
    }

    public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                        CharArrayReference separator, boolean complete) throws TLException
    {
        m_text.append(value);
        if (complete)
         {
            append(depth, getOwner().createProcessingInstruction(target.toString(), m_text.toString()));
            m_text.setLength(0);
         }
    }

    /**
     * Returns the document being built, making one if there is none.
     */
    private Document getOwner() throws TLException
    {
        // The factory is namespace aware so that createElementNS and setAttributeNS keep
        // namespaces; a configuration failure is rethrown as TLException.
        if (m_document == null)
         {
            try
             {
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                m_document = factory.newDocumentBuilder().newDocument();
             }
            catch (ParserConfigurationException e)
             {
                throw new TLException(e);
             }
         }
        return m_document;
    }

    /**
     * Returns the element whose attributes are at the depth, or null.
     */
    private Element getParent(int depth)
    {
        // An element stored at depth d sits at index d, so the owner of depth d is at index d - 1;
        // depth 0, or a depth past the open elements, has no owner.
        return depth > 0 && depth <= m_elements.size() ? m_elements.get(depth - 1) : null;
    }

    /**
     * Adds a node to the element above the depth, or to the document; text can't be a child of
     * the document and is dropped there.
     */
    private void append(int depth, Node node)
    {
        final Element parent = getParent(depth);
        // At document level only comments, processing instructions and a first element are added,
        // since a document holds at most one document element and no text.
        if (parent != null)
            parent.appendChild(node);
        else if (node.getNodeType() != Node.TEXT_NODE && node.getNodeType() != Node.CDATA_SECTION_NODE
                 && (node.getNodeType() != Node.ELEMENT_NODE || m_document.getDocumentElement() == null))
            m_document.appendChild(node);
    }
}
