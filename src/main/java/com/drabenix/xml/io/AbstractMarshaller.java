/*
 * Turns each stored event into a fixed run of 16-bit values and hands them to the abstract hooks
 * writeShort, writeString, writeName and writeBinary, which own the real output. The kind values
 * are 0x00 XML declaration, 0x01 element, 0x02 attribute, 0x03 text, 0x04 CDATA, 0x07 processing
 * instruction, 0x08 comment, 0x09 document, 0x0a doctype, 0x0d namespace, 0x10 typed value and
 * 0x13 whitespace. Binary content gets no header and goes straight to writeBinary. Events not
 * overridden here fall through to AbstractOutputSequence and write nothing.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;

/**
 * Packs the events stored into it into 16-bit values, in the form the output unmarshaller reads
 * back. Each record starts with the node kind; its top bit is set when the node is incomplete
 * (for an element: when it is empty). Node ids are written as two values, high first; strings as
 * their length (0xFFFF for null) and characters.
 */
public abstract class AbstractMarshaller extends AbstractOutputSequence
{
    /**
     * OR-ed into a record's kind value. Every kind written here is at most 0x13, so the flag never
     * overlaps a kind bit.
     */
    private static final int INCOMPLETE = 0x8000;

    protected abstract void writeShort(int n);

    protected abstract void writeString(CharArrayReference string);

    protected abstract void writeString(char[] chars, int offset, int length);

    /**
     * Writes nothing; returns the id the unmarshaller finds the name by.
     */
    protected abstract int writeName(QName name);

    protected abstract void writeBinary(byte[] bytes, int offset, int length);

    public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
                                    CharArrayReference standalone, CharArrayReference markup) throws TLException
    {
        // The XML declaration record never carries the flag, because this event has no
        // completeness argument.
        writeShort(0x00);
        writeInt(nodeId);
        writeString(version);
        writeString(encoding);
        writeString(standalone);
        writeString(markup);
    }

    public void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor) throws TLException
    {
        writeShort(0x09);
        // Only the base URI is written. There is no node id, depth or flag, and the property
        // accessor is ignored.
        writeString(baseURI);
    }

    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        // For an element the flag marks emptiness: an empty element writes 0x8001, and one with
        // content writes 0x0001.
        writeShort(0x01 | (isEmpty ? INCOMPLETE : 0));
        writeInt(nodeId);
        writeShort(depth);
        // The name goes into the stream only as the id writeName returns, so reading it back needs
        // the same name-to-id mapping.
        writeShort(writeName(name));
        // A type id of 0 stands for no annotation, or for an annotation without a schema type.
        writeShort(annotation != null && annotation.getSchemaType() != null
                   ? annotation.getSchemaType().getUniqueId() : 0);
        writeString(prefix);
    }

    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
        writeShort(0x0d | (complete ? 0 : INCOMPLETE));
        writeInt(nodeId);
        writeString(prefix);
        writeString(uri);
        writeShort(depth);
        // A trailing zero value ends the record, and the markup argument is not written.
        writeShort(0);
    }

    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
        writeShort(0x02 | (complete ? 0 : INCOMPLETE));
        writeInt(nodeId);
        writeShort(depth);
        writeShort(writeName(name));
        writeShort(annotation != null && annotation.getSchemaType() != null
                   ? annotation.getSchemaType().getUniqueId() : 0);
        writeString(prefix);
        writeString(value);
        // As for namespaces, a trailing zero follows, and the markup is not written.
        writeShort(0);
    }

    public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        // Text, whitespace, CDATA and comments share one layout and differ only in kind, e.g.
        // incomplete text writes 0x8003.
        writeCharacters(0x03, nodeId, value, depth, complete);
    }

    public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        writeCharacters(0x13, nodeId, value, depth, complete);
    }

    public void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        writeCharacters(0x04, nodeId, value, depth, complete);
    }

    public void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        writeCharacters(0x08, nodeId, value, depth, complete);
    }

    public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                        CharArrayReference separator, boolean complete) throws TLException
    {
        // Strings go out as target, separator, value, which is not the order of the parameters.
        writeShort(0x07 | (complete ? 0 : INCOMPLETE));
        writeInt(nodeId);
        writeShort(depth);
        writeString(target);
        writeString(separator);
        writeString(value);
    }

    public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
                                        CharArrayReference systemId, DocTypeMarkup markup, boolean complete)
        throws TLException
    {
        writeShort(0x0a | (complete ? 0 : INCOMPLETE));
        writeInt(nodeId);
        writeString(name);
        writeString(publicId);
        writeString(systemId);
        // The doctype markup is dropped, and a zero value ends the record.
        writeShort(0);
    }

    public void storeTypedValue(TypedValue value) throws TLException
    {
        // A typed value has no node id or depth. Its type id comes next, then the value itself as
        // a string.
        writeShort(0x10);
        writeShort(value.getTypeId());
        writeString(value);
    }

    public void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length,
                            int depth, boolean complete) throws TLException
    {
        // No kind, node id, depth or flag is written here, and the content type is dropped. Only
        // the byte range reaches writeBinary.
        writeBinary(buffer, offset, length);
    }

    /**
     * Layout: kind with flag, node id as two values, depth, then the string.
     */
    private void writeCharacters(int kind, int nodeId, CharArrayReference value, int depth, boolean complete)
    {
        writeShort(kind | (complete ? 0 : INCOMPLETE));
        writeInt(nodeId);
        writeShort(depth);
        writeString(value);
    }

    /**
     * Splits the id high half first, e.g. 0x00012345 gives 0x0001 then 0x2345, and -1 gives 0xFFFF
     * twice.
     */
    private void writeInt(int n)
    {
        writeShort((n >>> 16) & 0xFFFF);
        writeShort(n & 0xFFFF);
    }
}
