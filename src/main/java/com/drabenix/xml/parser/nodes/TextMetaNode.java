/*
 * A text chunk event of node kind 3, whose characters and completeness are kept by ChunkableNode.
 */
package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * A chunk of a text.
 */
public final class TextMetaNode extends ChunkableNode
{
    public TextMetaNode(int nodeId, CharArrayReference value, int depth, boolean isComplete)
    {
        super(nodeId, value, depth, isComplete);
    }

    public int getNodeType()
    {
        return 3;
    }
}
