/*
 * A white-space chunk event of node kind 19, whose characters and completeness are kept by
 * ChunkableNode.
 */
package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * A chunk of a white space.
 */
public final class WhiteSpaceMetaNode extends ChunkableNode
{
    public WhiteSpaceMetaNode(int nodeId, CharArrayReference value, int depth, boolean isComplete)
    {
        super(nodeId, value, depth, isComplete);
    }

    public int getNodeType()
    {
        return 19;
    }
}
