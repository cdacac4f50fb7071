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
            int typeId, AttributeMarkup markup, boolean complete) throws TLException {
        super
                .storeNamespace(advanceCounter(complete), prefix, uri, typeId, markup, complete);
    }

    @Override
    public void storeAttribute(int index, CharArrayReference prefix, QName name,
            CharArrayReference value, int typeId, TypeAnnotation annotation, AttributeMarkup markup,
            boolean complete) throws TLException {
        super.storeAttribute(advanceCounter(complete), prefix, name, value, typeId, annotation,
                markup, complete);
    }

    @Override
    public void storeBinary(int index, CharArrayReference mimeType, byte[] data, int offset,
            int length, int typeId, boolean complete) throws TLException {
        super.storeBinary(advanceCounter(complete), mimeType, data, offset, length, typeId,
                complete);
    }

    @Override
    public void storeCData(int index, CharArrayReference cdata, int typeId, boolean complete)
            throws TLException {
        super.storeCData(advanceCounter(complete), cdata, typeId, complete);
    }

    @Override
    public void storeComment(int index, CharArrayReference comment, int typeId, boolean complete)
            throws TLException {
        super.storeComment(advanceCounter(complete), comment, typeId, complete);
    }

    @Override
    public void storeElement(int index, CharArrayReference prefix, QName name, int typeId,
            ElementAnnotation annotation, boolean complete) throws TLException {
        // Elements always count as complete, so their children start a new index.
        super.storeElement(advanceCounter(true), prefix, name, typeId, annotation, complete);
    }

    @Override
    public void storeElement(int index, CharArrayReference prefix, QName name, int typeId,
            ElementAnnotation annotation, Attributes attributes, boolean complete)
            throws TLException {
        super.storeElement(advanceCounter(true), prefix, name, typeId, annotation, attributes,
                complete);
    }

    @Override
    public void storePI(int index, CharArrayReference target, CharArrayReference data, int typeId,
            CharArrayReference base, boolean complete) throws TLException {
        super.storePI(advanceCounter(complete), target, data, typeId, base, complete);
    }

    @Override
    public void storeText(int index, CharArrayReference text, int typeId, boolean complete)
            throws TLException {
        super.storeText(advanceCounter(complete), text, typeId, complete);
    }

    @Override
    public void storeWhiteSpace(int index, CharArrayReference characters, int typeId,
            boolean complete) throws TLException {
        super.storeWhiteSpace(advanceCounter(complete), characters, typeId, complete);
    }

    @Override
    public void storeXMLDeclaration(int index, CharArrayReference version, CharArrayReference encoding,
            CharArrayReference standalone, CharArrayReference base) throws TLException {
        // An XML declaration is always complete.
        super.storeXMLDeclaration(advanceCounter(true), version, encoding, standalone, base);
    }

    @Override
    public void storeDocTypeDeclaration(int index, CharArrayReference publicId,
            CharArrayReference systemId, CharArrayReference documentType, DocTypeMarkup markup,
            boolean complete) throws TLException {
        super.storeDocTypeDeclaration(advanceCounter(complete), publicId, systemId, documentType, markup,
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
