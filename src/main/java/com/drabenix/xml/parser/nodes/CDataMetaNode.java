/*
 * A CDATA chunk event of node kind 4, whose characters and completeness are kept by ChunkableNode.
 */
package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * A chunk of a CDATA section.
 */
public final class CDataMetaNode extends ChunkableNode
{
    public CDataMetaNode(int nodeId, CharArrayReference value, int depth, boolean isComplete)
    {
        super(nodeId, value, depth, isComplete);
    }

    public int getNodeType()
    {
        return 4;
    }
}
