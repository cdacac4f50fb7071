/*
 * Copies a SAAJ node tree into an output sequence by recursion. Elements go through
 * storeSOAPElement, which writes the element, its namespace declarations and its attributes, then
 * either its text or its child nodes, each at depth + 1. Text nodes go through storeText as text
 * or comments, and other node kinds are skipped. Each call starts its own ordinal at zero, so
 * ordinals count items within one element, not across the tree.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.webservices.ResultSequence;

import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.Text;

/**
 * Utility class to render SOAP nodes into an output sequence.
 */
public class AXISRenderer {

    /**
     * Renders a SOAP element or text node into the given result sequence.
     */
    public static void renderToOutputSequence(final Node aNode, final ResultSequence out, int depth) throws TLException {
        if (aNode instanceof SOAPElement) {
            storeSOAPElement((SOAPElement) aNode, out, depth);
        } else if (aNode instanceof Text) {
            storeText((Text) aNode, out, depth);
        }
    }

    private static void storeSOAPElement(final SOAPElement src, final ResultSequence out, final int depth) throws TLException {
        final QNameTable nameTable = out.getNameTable();
        int ordinal = 0;
        final Name srcName = src.getElementName();
        // names
        final String prefix = srcName.getPrefix();
        final String namespaceURI = srcName.getURI();
        // A null or empty namespace URI is mapped to null, so the element gets a no-namespace
        // QName.
        final QName qName =
                nameTable.get(namespaceURI == null || namespaceURI.length() <= 0 ? null : namespaceURI, srcName.getLocalName());

        final Iterator attributes = src.getAllAttributes();
        final Iterator nodes = src.getChildElements();
        final String value = src.getValue();
        // write out the element
        out.storeElement(++ordinal, prefix.length() > 0 ? new CharString(prefix) : null, qName, depth, null, false);

        for (final Iterator ns = src.getNamespacePrefixes(); ns.hasNext();) {
            final String namespacePrefix = (String) ns.next();
            final String namespace = src.getNamespaceURI(namespacePrefix);
            if (namespace != null) {
                out
                        .storeNamespace(++ordinal, namespacePrefix.length() > 0 ? new CharString(namespacePrefix) : null, new CharString(
                                namespace), depth + 1, null, true);
            }
        }
        // attributes
        while (attributes.hasNext()) {
            final Name next = (Name) attributes.next();
            final String attributeURI = next.getURI();
            final String attributePrefix = next.getPrefix();
            final QName attrQName = nameTable.get(attributeURI.length() > 0 ? attributeURI : null, next.getLocalName());

            // Attributes named href are dropped whatever their namespace; every other attribute
            // keeps its prefix.
            if (next.getLocalName() != null && next.getLocalName().equals("href")) {
                continue;
            } else {
                final CharString attrValue = new CharString(src.getAttributeValue(next));
                out.storeAttribute(
                        ++ordinal,
                        attributePrefix.length() > 0 ? new CharString(attributePrefix) : null,
                        attrQName,
                        attrValue,
                        depth + 1,
                        null,
                        null,
                        true
                        );
            }
        }
        // text node as a child
        if (value != null && !nodes.hasNext()) {
            out.storeText(++ordinal, new CharString(value), depth + 1, true);
        }
        // other elements
        while (nodes.hasNext()) {
            renderToOutputSequence((Node) nodes.next(), out, depth + 1);
        }
    }

    /**
     * Writes one item at the given depth with ordinal 1: a comment when the node is a comment, and
     * text otherwise.
     */
    private static void storeText(final Text src, final OutputSequence out, final int depth) throws TLException {
        int ordinal = 0;
        final String value = src.getValue();
        if (src.isComment()) {
            out.storeComment(++ordinal, new CharString(value), depth, true);
        } else {
            out.storeText(++ordinal, new CharString(value), depth, true);
        }
    }
}
