/*
 * Makes a text model that is also an OutputSequence, so markup found in the text can be written
 * through the same interface a parser writes to. Each OutputSequence method forwards its arguments
 * unchanged to the sequence set by `target`. Until `target` is called that sequence is null, and
 * any forwarded call throws NullPointerException. `target` also records a base depth and a text
 * depth one level below it, for model code to use when it computes depths.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

/**
 * Extends the {@link DefaultTextModel} with output sequence callbacks that
 * delegate to a target output sequence.
 */
public class TextWithArbitraryMarkupModel extends DefaultTextModel implements OutputSequence
{
    /**
     * Set only by target and replaced on each call, so a model can be pointed at a new sequence
     * for every document.
     */
    private OutputSequence m_outputSequence;
    private int m_baseDepth;
    /**
     * Always one more than m_baseDepth; target(seq, 2) gives 3.
     */
    private int m_textDepth;

    private final Stack m_elements = new Stack();

    // ----------------------------------------------------------------------
    // Output sequence callbacks, delegated to the target sequence
    // ----------------------------------------------------------------------

    public QNameTable getNameTable()
    {
        return m_outputSequence.getNameTable();
    }

    public void identify(CharArrayReference sourceURI, PropertyAccessor accessor)
        throws TLException
    {
        // Forwarded as is; no check here of whether the target has already been identified.
        m_outputSequence.identify(sourceURI, accessor);
    }

    public void identifyNode(UniqueId nodeId) throws TLException
    {
        // The UniqueId object is passed on as is, so a caller that reuses one mutable id, as
        // PlainTextParser does, must finish each identify call before changing it.
        m_outputSequence.identifyNode(nodeId);
    }

    public void storeDocument(CharArrayReference baseURI) throws TLException
    {
        m_outputSequence.storeDocument(baseURI);
    }

    public void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor)
        throws TLException
    {
        m_outputSequence.storeDocument(baseURI, accessor);
    }

    public void endDocument() throws TLException
    {
        m_outputSequence.endDocument();
    }

    public void storeNamespace(int index, CharArrayReference prefix, CharArrayReference uri,
                               int depth, AttributeMarkup markup, boolean complete)
        throws TLException
    {
        m_outputSequence.storeNamespace(index, prefix, uri, depth, markup, complete);
    }

    public void storeAttribute(int index, CharArrayReference prefix, QName name,
                               CharArrayReference value, int depth, TypeAnnotation annotation,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
        // Index, depth, annotation and completeness are forwarded untouched; the stored base depth
        // is not added, so callers pass absolute depths.
        m_outputSequence.storeAttribute(index, prefix, name, value, depth, annotation, markup,
                                        complete);
    }

    public void storeBinary(int index, CharArrayReference encoding, byte[] buffer, int offset,
                            int length, int depth, boolean complete) throws TLException
    {
        // Offset and length select the bytes of the buffer to pass on; this layer does no bounds
        // check.
        m_outputSequence.storeBinary(index, encoding, buffer, offset, length, depth, complete);
    }

    public void storeCData(int index, CharArrayReference cdata, int depth, boolean complete)
        throws TLException
    {
        m_outputSequence.storeCData(index, cdata, depth, complete);
    }

    public void storeComment(int index, CharArrayReference text, int depth, boolean complete)
        throws TLException
    {
        m_outputSequence.storeComment(index, text, depth, complete);
    }

    public void storeElement(int index, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty)
        throws TLException
    {
        // Forwarded with the caller's absolute depth; m_baseDepth is not applied on this path.
        m_outputSequence.storeElement(index, prefix, name, depth, annotation, isEmpty);
    }

    public void storeElement(int index, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, Attributes attributes,
                             boolean isEmpty) throws TLException
    {
        m_outputSequence.storeElement(index, prefix, name, depth, annotation, attributes,
                                      isEmpty);
    }

    public void storePI(int index, CharArrayReference target, CharArrayReference value, int depth,
                        CharArrayReference separator, boolean complete) throws TLException
    {
        m_outputSequence.storePI(index, target, value, depth, separator, complete);
    }

    public void storeText(int index, CharArrayReference text, int depth, boolean complete)
        throws TLException
    {
        // Pieces of one text node share an index, and the last piece has complete set to true, the
        // same pattern PlainTextParser's listener uses.
        m_outputSequence.storeText(index, text, depth, complete);
    }

    public void storeWhiteSpace(int index, CharArrayReference whiteSpace, int depth,
                                boolean complete) throws TLException
    {
        m_outputSequence.storeWhiteSpace(index, whiteSpace, depth, complete);
    }

    public void storeXMLDeclaration(int index, CharArrayReference version,
                                    CharArrayReference encoding, CharArrayReference standalone,
                                    CharArrayReference markup) throws TLException
    {
        m_outputSequence.storeXMLDeclaration(index, version, encoding, standalone, markup);
    }

    public void storeDocTypeDeclaration(int index, CharArrayReference rootElementName,
                                        CharArrayReference externalId,
                                        CharArrayReference publicUri, DocTypeMarkup markup,
                                        boolean complete) throws TLException
    {
        m_outputSequence.storeDocTypeDeclaration(index, rootElementName, externalId, publicUri,
                                                 markup, complete);
    }

    public void storeTypedValue(final TypedValue typedValue) throws TLException
    {
        // A typed value is forwarded on its own, with no index or depth.
        m_outputSequence.storeTypedValue(typedValue);
    }

    public void setComplete() throws TLException
    {
        m_outputSequence.setComplete();
    }

    public void notify(Priority priority, TLException exception) throws TLException
    {
        // Both the priority and the exception go to the target, which decides whether to rethrow.
        m_outputSequence.notify(priority, exception);
    }

    // ----------------------------------------------------------------------
    // Output sequence control functions here
    // ----------------------------------------------------------------------

    public final OutputSequence getOutputSequence()
    {
        // Null until target has been called.
        return m_outputSequence;
    }

    public final void target(final OutputSequence outputSequence, final int baseDepth)
    {
        // Assigns the target and both depths together, so they always describe the same sequence.
        m_outputSequence = outputSequence;
        m_baseDepth = baseDepth;
        m_textDepth = baseDepth + 1;
    }

}
