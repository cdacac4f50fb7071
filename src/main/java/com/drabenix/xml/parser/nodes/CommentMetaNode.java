/*
 * A comment chunk event of node kind 8, whose characters and completeness are kept by
 * ChunkableNode.
 */
package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * A chunk of a comment.
 */
public final class CommentMetaNode extends ChunkableNode
{
    public CommentMetaNode(int nodeId, CharArrayReference value, int depth, boolean isComplete)
    {
        super(nodeId, value, depth, isComplete);
    }

    public int getNodeType()
    {
        return 8;
    }
}
