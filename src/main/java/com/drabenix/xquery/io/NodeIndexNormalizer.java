package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;

/**
 * Class <code>NodeIndexNormalizer</code> is a delegate output sequence that replaces the node
 * indices passed to the storage methods with sequential numbers.
 */
public final class NodeIndexNormalizer extends DelegatingOutputSequence {

    /**
     * Next index to hand out; resetCounter sets it back.
     */
    private int m_counter;

    /**
     * Whether the last node stored was complete; a node takes the current counter and the
     * counter advances once that node is complete.
     */
    private boolean m_lastWasComplete;

    /**
     * Constructs a <code>NodeIndexNormalizer</code> object for the specified delegate output
     * sequence.
     *
     * @param delegate
     *            the delegate output sequence
     */
    public NodeIndexNormalizer(OutputSequence delegate) {
        super(delegate);
    }

    @Override
    public void storeNamespace(int index, CharArrayReference prefix, CharArrayReference uri,
            int depth, AttributeMarkup markup, boolean complete) throws TLException {
        super
                .storeNamespace(advanceCounter(complete), prefix, uri, depth, markup, complete);
    }

    @Override
    public void storeAttribute(int index, CharArrayReference prefix, QName name,
            CharArrayReference value, int depth, TypeAnnotation annotation, AttributeMarkup markup,
            boolean complete) throws TLException {
        super.storeAttribute(advanceCounter(complete), prefix, name, value, depth, annotation,
                markup, complete);
    }

    @Override
    public void storeBinary(int index, CharArrayReference mimeType, byte[] data, int offset,
            int length, int depth, boolean complete) throws TLException {
        super.storeBinary(advanceCounter(complete), mimeType, data, offset, length, depth,
                complete);
    }

    @Override
    public void storeCData(int index, CharArrayReference cdata, int depth, boolean complete)
            throws TLException {
        super.storeCData(advanceCounter(complete), cdata, depth, complete);
    }

    @Override
    public void storeComment(int index, CharArrayReference comment, int depth, boolean complete)
            throws TLException {
        super.storeComment(advanceCounter(complete), comment, depth, complete);
    }

    @Override
    public void storeElement(int index, CharArrayReference prefix, QName name, int depth,
            ElementAnnotation annotation, boolean complete) throws TLException {
        // Elements always count as complete, so their children start a new index.
        super.storeElement(advanceCounter(true), prefix, name, depth, annotation, complete);
    }

    @Override
    public void storeElement(int index, CharArrayReference prefix, QName name, int depth,
            ElementAnnotation annotation, Attributes attributes, boolean complete)
            throws TLException {
        super.storeElement(advanceCounter(true), prefix, name, depth, annotation, attributes,
                complete);
    }

    @Override
    public void storePI(int index, CharArrayReference target, CharArrayReference data, int depth,
            CharArrayReference separator, boolean complete) throws TLException {
        super.storePI(advanceCounter(complete), target, data, depth, separator, complete);
    }

    @Override
    public void storeText(int index, CharArrayReference text, int depth, boolean complete)
            throws TLException {
        super.storeText(advanceCounter(complete), text, depth, complete);
    }

    @Override
    public void storeWhiteSpace(int index, CharArrayReference characters, int depth,
            boolean complete) throws TLException {
        super.storeWhiteSpace(advanceCounter(complete), characters, depth, complete);
    }

    @Override
    public void storeXMLDeclaration(int index, CharArrayReference version, CharArrayReference encoding,
            CharArrayReference standalone, CharArrayReference markup) throws TLException {
        // An XML declaration is always complete.
        super.storeXMLDeclaration(advanceCounter(true), version, encoding, standalone, markup);
    }

    @Override
    public void storeDocTypeDeclaration(int index, CharArrayReference name,
            CharArrayReference publicId, CharArrayReference systemId, DocTypeMarkup markup,
            boolean complete) throws TLException {
        super.storeDocTypeDeclaration(advanceCounter(complete), name, publicId, systemId, markup,
                complete);
    }

    /**
     * Sets the value of the counter of this document sequence
     *
     * @param counter
     *            the counter value
     */
    public final void resetCounter(int counter) {
        m_counter = counter;
        // Marks the last node complete so the next node takes this counter value.
        m_lastWasComplete = true;
    }

    /**
     * Retrieves the current value of this counter
     *
     * @return the counter value
     */
    public final int getCounter() {
        return m_counter;
    }

    // The counter only advances once the previous node was stored completely, so all parts
    // of a node stored in pieces share one index.
    private int advanceCounter(boolean flag) {
        int count = m_counter;

        if (flag) {
            // For example, text stored as two pieces (partial, then complete) after counter 5 gets
            // index 5 twice, and the next node gets 6.
            m_counter++;
        }

        m_lastWasComplete = flag;

        return count;
    }
}
