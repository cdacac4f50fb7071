package com.drabenix.xml.parser.nodes;

/**
 * One output sequence event as an object: its node id, depth and node kind (1 element,
 * 2 attribute, 3 text, 4 CDATA, 7 processing instruction, 8 comment, 13 namespace, 18 binary,
 * 19 white space).
 */
public abstract class BaseMetaNode
{
    private final int m_nodeId;
    private final int m_depth;

    /**
     * Node id and depth are fixed here; subclasses add only their content and their kind.
     */
    protected BaseMetaNode(int nodeId, int depth)
    {
        m_nodeId = nodeId;
        m_depth = depth;
    }

    public abstract int getNodeType();

    public final int getNodeId()
    {
        return m_nodeId;
    }

    public final int getDepth()
    {
        return m_depth;
    }

    /**
     * True if the node's content is characters that may come in several chunks ({@link ChunkableNode}).
     */
    public boolean isChunkableNode()
    {
        return false;
    }
}
