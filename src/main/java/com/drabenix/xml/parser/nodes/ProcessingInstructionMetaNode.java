/*
 * Holds one chunk of a processing instruction's data as an event of node kind 7, together with its
 * target and the white space before the data. The data chunk itself is kept by ChunkableNode.
 */
package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * A chunk of a processing instruction's data, with its target.
 */
public final class ProcessingInstructionMetaNode extends ChunkableNode
{
    private final CharArrayReference m_target;
    private final CharArrayReference m_separator;

    public ProcessingInstructionMetaNode(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                                         CharArrayReference separator, boolean isComplete)
    {
        super(nodeId, value, depth, isComplete);
        // The target is copied without a null check, so it must be non-null; only the separator
        // may be null.
        m_target = target.copy(true);
        m_separator = separator != null ? separator.copy(true) : null;
    }

    public int getNodeType()
    {
        return 7;
    }

    public CharArrayReference getTarget()
    {
        return m_target;
    }

    /**
     * Returns the white space between target and data.
     */
    public CharArrayReference getSeparator()
    {
        return m_separator;
    }
}
