/*
 * Turns the node events of an output sequence into node objects for a NodeOutputSequence. Each
 * overridden store method packs its arguments into the matching meta node and calls the target's
 * method of the same name, so one event becomes one object with the same node id, depth and
 * complete flag. Events not overridden here, such as documents, declarations, typed values and
 * completion, reach the same target through the delegating superclass.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.CommentMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;
import com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode;

/**
 * Hands the nodes of the events stored into it to a {@link NodeOutputSequence} as objects; the
 * other events are passed on as they are (by {@link DelegatingOutputSequence}).
 */
public class OutputSequenceBridge extends DelegatingOutputSequence
{
    /**
     * Kept with its own type, besides the delegate given to the superclass, so that the
     * node-taking methods can be called.
     */
    private final NodeOutputSequence m_target;

    public OutputSequenceBridge(NodeOutputSequence target)
    {
        super(target);
        // Checked after super(), which cannot run later.
        assert target != null : "OutputSequenceBridge::OutputSequenceBridge(): target is null.";
        m_target = target;
    }

    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        // Attributes are not part of this event; they arrive as separate storeAttribute calls at
        // the next depth.
        m_target.storeElement(new ElementMetaNode(nodeId, prefix, name, depth, annotation, isEmpty));
    }

    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
        m_target.storeAttribute(new AttributeMetaNode(nodeId, prefix, name, value, depth, annotation, markup, complete));
    }

    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
        // A namespace is carried as an attribute node with no name and no annotation; the URI goes
        // where an attribute's value would be.
        m_target.storeNamespace(new AttributeMetaNode(nodeId, prefix, null, uri, depth, null, markup, complete));
    }

    public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_target.storeText(new TextMetaNode(nodeId, value, depth, complete));
    }

    public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_target.storeWhiteSpace(new WhiteSpaceMetaNode(nodeId, value, depth, complete));
    }

    public void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_target.storeCData(new CDataMetaNode(nodeId, value, depth, complete));
    }

    public void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_target.storeComment(new CommentMetaNode(nodeId, value, depth, complete));
    }

    public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                        CharArrayReference separator, boolean complete) throws TLException
    {
        m_target.storePI(new ProcessingInstructionMetaNode(nodeId, target, value, depth, separator, complete));
    }

    public void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length,
                            int depth, boolean complete) throws TLException
    {
        // The node gets the caller's buffer with offset and length, not a range cut out of it.
        m_target.storeBinary(new BinaryMetaNode(nodeId, contentType, buffer, offset, length, depth, complete));
    }
}
