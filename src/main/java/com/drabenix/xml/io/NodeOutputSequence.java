/*
 * Adds overloads that take parsed meta-nodes; each default unpacks a node through its getters and
 * calls the matching event method. An implementation that handles only plain events therefore
 * still works when given nodes, and it can override an object form to use the node directly.
 * Attribute nodes serve both attribute and namespace events.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.CommentMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;
import com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode;

/**
 * An output sequence that also takes nodes as objects, as an {@link OutputSequenceBridge} hands
 * them over. By default each node is stored as the event it stands for.
 */
public interface NodeOutputSequence extends OutputSequence
{
    default void storeElement(ElementMetaNode node) throws TLException
    {
        // The element is stored without attributes; its attribute nodes arrive as separate calls.
        storeElement(node.getNodeId(), node.getPrefix(), node.getQName(), node.getDepth(), node.getAnnotation(),
                     node.isEmpty());
    }

    default void storeAttribute(AttributeMetaNode node) throws TLException
    {
        storeAttribute(node.getNodeId(), node.getPrefix(), node.getQName(), node.getValue(), node.getDepth(),
                       node.getAnnotation(), node.getMarkup(), node.isComplete());
    }

    default void storeNamespace(AttributeMetaNode node) throws TLException
    {
        // For a namespace, the node's value is passed as the namespace URI, and its name and
        // annotation are not used.
        storeNamespace(node.getNodeId(), node.getPrefix(), node.getValue(), node.getDepth(), node.getMarkup(),
                       node.isComplete());
    }

    default void storeText(TextMetaNode node) throws TLException
    {
        storeText(node.getNodeId(), node.getValue(), node.getDepth(), node.isComplete());
    }

    default void storeWhiteSpace(WhiteSpaceMetaNode node) throws TLException
    {
        storeWhiteSpace(node.getNodeId(), node.getValue(), node.getDepth(), node.isComplete());
    }

    default void storeCData(CDataMetaNode node) throws TLException
    {
        storeCData(node.getNodeId(), node.getValue(), node.getDepth(), node.isComplete());
    }

    default void storeComment(CommentMetaNode node) throws TLException
    {
        storeComment(node.getNodeId(), node.getValue(), node.getDepth(), node.isComplete());
    }

    default void storePI(ProcessingInstructionMetaNode node) throws TLException
    {
        storePI(node.getNodeId(), node.getTarget(), node.getValue(), node.getDepth(), node.getSeparator(),
                node.isComplete());
    }

    default void storeBinary(BinaryMetaNode node) throws TLException
    {
        // The whole data array is passed, from offset 0 to its length; getData is called twice and
        // must not return null.
        storeBinary(node.getNodeId(), node.getContentType(), node.getData(), 0, node.getData().length,
                    node.getDepth(), node.isComplete());
    }
}
