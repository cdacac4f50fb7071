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
 * The sink of a stream of XML events. Nodes arrive in document order; each carries a node id and
 * its depth (the document's children are at depth 0 or 1, as the producer chose, attributes and
 * namespaces one deeper than their element). A content event whose <code>complete</code> flag is
 * false is continued by the next event of the same kind at the same depth.
 */
public interface OutputSequence
{
    /**
     * Returns the name table the names of this sequence come from, or null if it has none.
     */
    QNameTable getNameTable();

    /**
     * Reports an error or warning found while producing the sequence.
     */
    void notify(Priority priority, TLException exception) throws TLException;

    /**
     * Names the document that the following nodes come from, without starting a document node.
     */
    void identify(CharArrayReference uri, PropertyAccessor accessor) throws TLException;

    /**
     * Gives the unique id of the next node.
     */
    void identifyNode(UniqueId id) throws TLException;

    /**
     * Starts a document node.
     */
    void storeDocument(CharArrayReference baseURI) throws TLException;

    /**
     * Starts a document node whose properties can be read through the accessor.
     */
    void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor) throws TLException;

    /**
     * Ends the current document node.
     */
    void endDocument() throws TLException;

    /**
     * A null prefix declares the default namespace, written as xmlns="uri"; any other prefix is
     * written as xmlns:prefix="uri". It follows its element, one deeper.
     */
    void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                        AttributeMarkup markup, boolean complete) throws TLException;

    /**
     * A null prefix leaves the name unprefixed. Attributes follow their element before its
     * content, so the serializer's start tag stays open for them.
     */
    void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                        TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException;

    /**
     * The bytes are buffer[offset] to buffer[offset + length - 1]; when complete is false, the
     * next binary event carries the following bytes.
     */
    void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length, int depth,
                     boolean complete) throws TLException;

    void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException;

    void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException;

    /**
     * Starts an element; <code>isEmpty</code> is true when no content follows it.
     */
    void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation,
                      boolean isEmpty) throws TLException;

    /**
     * Starts an element and stores its attributes.
     */
    void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation,
                      Attributes attributes, boolean isEmpty) throws TLException;

    /**
     * The separator stands between target and value. The serializer writes a space for a null
     * separator, and none when the value is empty.
     */
    void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                 CharArrayReference separator, boolean complete) throws TLException;

    void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException;

    /**
     * The serializer writes this value without escaping, unlike text.
     */
    void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException;

    /**
     * This event has no complete flag, so the declaration arrives whole.
     */
    void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
                             CharArrayReference standalone, CharArrayReference markup) throws TLException;

    /**
     * The serializer writes the third argument as given after the name and the fourth between '['
     * and ']'. The content handler passes the whole PUBLIC or SYSTEM text in the third and null in
     * the fourth.
     */
    void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
                                 CharArrayReference systemId, DocTypeMarkup markup, boolean complete) throws TLException;

    /**
     * Stores an atomic value.
     */
    void storeTypedValue(TypedValue value) throws TLException;

    /**
     * Ends the sequence.
     */
    void setComplete() throws TLException;
}
