/*
 * Base for output sequences in which every OutputSequence event is a no-op and getNameTable
 * returns null, so a subclass overrides only the events it handles. Two methods do work. The
 * one-argument storeDocument forwards to the two-argument form with the property-less accessor.
 * The element-with-attributes form stores the element, then hands the attributes back to this same
 * sequence, numbered after the element.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

/**
 * An output sequence that ignores every event; subclasses override the events they handle.
 */
public abstract class AbstractOutputSequence implements OutputSequence
{
    public QNameTable getNameTable()
    {
        // Null means this sequence offers no name table.
        return null;
    }

    /**
     * Notifications are dropped here, so a passed exception is neither thrown nor recorded.
     */
    public void notify(Priority priority, TLException exception) throws TLException
    {
    }

    public void identify(CharArrayReference uri, PropertyAccessor accessor) throws TLException
    {
    }

    public void identifyNode(UniqueId id) throws TLException
    {
    }

    /**
     * Starts a document without properties.
     */
    public void storeDocument(CharArrayReference baseURI) throws TLException
    {
        // A subclass that overrides only the two-argument form still receives these calls.
        storeDocument(baseURI, NullPropertyAccessor.getInstance());
    }

    public void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor) throws TLException
    {
    }

    public void endDocument() throws TLException
    {
    }

    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
    }

    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
    }

    public void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length,
                            int depth, boolean complete) throws TLException
    {
    }

    public void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
    }

    public void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
    }

    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
    }

    /**
     * Stores the element, then its attributes with the ids that follow the element's.
     */
    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, Attributes attributes, boolean isEmpty) throws TLException
    {
        storeElement(nodeId, prefix, name, depth, annotation, isEmpty);
        // Attributes are stored back through this sequence, so a subclass's overrides see them;
        // element id 10 gives the first attribute id 11. The attributes argument must not be null.
        attributes.store(this, nodeId + 1);
    }

    public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                        CharArrayReference separator, boolean complete) throws TLException
    {
    }

    public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
    }

    public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
    }

    public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
                                    CharArrayReference standalone, CharArrayReference markup) throws TLException
    {
    }

    public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
                                        CharArrayReference systemId, DocTypeMarkup markup, boolean complete)
        throws TLException
    {
    }

    public void storeTypedValue(TypedValue value) throws TLException
    {
    }

    /**
     * Nothing is held open here; subclasses with open state, such as ContentHandlerOutputSequence,
     * finish it in their override.
     */
    public void setComplete() throws TLException
    {
    }
}
