/*
 * Forwards each event to a target sequence held in one replaceable field, so the chain can be
 * re-pointed between events. Only the explicit-argument forms are overridden; the convenience
 * forms inherited from AbstractOutputSequence call these, so they also reach the target. The
 * target must be set before the first event, because every forwarding method dereferences it.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

/**
 * Passes every event on to another output sequence; subclasses override the events they change.
 * An element stored with its attributes reaches the subclass as the element and then each attribute.
 */
public class DelegatingOutputSequence extends AbstractOutputSequence
{
    /**
     * Not final, so target can replace it; nothing here checks it for null.
     */
    private OutputSequence m_outputSequence;

    /**
     * @param outputSequence  The sequence to pass events on to; may be null until {@link #target} is called.
     */
    public DelegatingOutputSequence(OutputSequence outputSequence)
    {
        m_outputSequence = outputSequence;
    }

    /**
     * Sets the sequence events are passed on to.
     */
    public void target(OutputSequence outputSequence)
    {
        // Takes effect from the next event on; events already forwarded stay with the old target.
        m_outputSequence = outputSequence;
    }

    /**
     * Returns the sequence events are passed on to.
     */
    public OutputSequence getOutputSequence()
    {
        return m_outputSequence;
    }

    public QNameTable getNameTable()
    {
        // The name table is the target's, so replacing the target changes what this returns.
        return m_outputSequence.getNameTable();
    }

    public void notify(Priority priority, TLException exception) throws TLException
    {
        // Forwarded rather than dropped as in the base class.
        m_outputSequence.notify(priority, exception);
    }

    public void identify(CharArrayReference uri, PropertyAccessor accessor) throws TLException
    {
        m_outputSequence.identify(uri, accessor);
    }

    public void identifyNode(UniqueId id) throws TLException
    {
        m_outputSequence.identifyNode(id);
    }

    public void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor) throws TLException
    {
        // Overriding this form also covers the one-argument form, which the base class routes
        // here.
        m_outputSequence.storeDocument(baseURI, accessor);
    }

    public void endDocument() throws TLException
    {
        m_outputSequence.endDocument();
    }

    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
        m_outputSequence.storeNamespace(nodeId, prefix, uri, depth, markup, complete);
    }

    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
        // Also reached once for each attribute the base class unpacks from an element stored with
        // attributes.
        m_outputSequence.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, complete);
    }

    public void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length,
                            int depth, boolean complete) throws TLException
    {
        m_outputSequence.storeBinary(nodeId, contentType, buffer, offset, length, depth, complete);
    }

    public void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_outputSequence.storeCData(nodeId, value, depth, complete);
    }

    public void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_outputSequence.storeComment(nodeId, value, depth, complete);
    }

    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        // Only the six-argument form is forwarded. The seven-argument form stays in the base
        // class, so the target sees an element and its attributes as separate calls, each passing
        // through this object's overrides first.
        m_outputSequence.storeElement(nodeId, prefix, name, depth, annotation, isEmpty);
    }

    public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                        CharArrayReference separator, boolean complete) throws TLException
    {
        m_outputSequence.storePI(nodeId, target, value, depth, separator, complete);
    }

    public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_outputSequence.storeText(nodeId, value, depth, complete);
    }

    public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_outputSequence.storeWhiteSpace(nodeId, value, depth, complete);
    }

    public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
                                    CharArrayReference standalone, CharArrayReference markup) throws TLException
    {
        m_outputSequence.storeXMLDeclaration(nodeId, version, encoding, standalone, markup);
    }

    public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
                                        CharArrayReference systemId, DocTypeMarkup markup, boolean complete)
        throws TLException
    {
        m_outputSequence.storeDocTypeDeclaration(nodeId, name, publicId, systemId, markup, complete);
    }

    public void storeTypedValue(TypedValue value) throws TLException
    {
        m_outputSequence.storeTypedValue(value);
    }

    public void setComplete() throws TLException
    {
        // Completion is forwarded so the target can finish what it holds open.
        m_outputSequence.setComplete();
    }
}
