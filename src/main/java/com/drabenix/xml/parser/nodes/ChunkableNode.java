package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * A node whose characters may come in several chunks, the last one complete. The characters of a
 * chunk are at the indexes from {@link #getOffset()} to getOffset() + {@link #getLength()}.
 */
public abstract class ChunkableNode extends BaseMetaNode
{
    private final CharArrayReference m_value;
    private final boolean m_isComplete;
    /**
     * Stays 0 until mark() is called.
     */
    private int m_mark;

    /**
     * Keeps a copy of the chunk.
     */
    protected ChunkableNode(int nodeId, CharArrayReference value, int depth, boolean isComplete)
    {
        super(nodeId, depth);
        // The value must not be null, since it is copied unconditionally.
        m_value = value.copy(true);
        m_isComplete = isComplete;
    }

    public final boolean isChunkableNode()
    {
        return true;
    }

    /**
     * Returns the chunk.
     */
    public final CharArrayReference getValue()
    {
        return m_value;
    }

    public final int getOffset()
    {
        return m_value.getOffset();
    }

    public final int getLength()
    {
        return m_value.getLength();
    }

    /**
     * True if this is the last chunk.
     */
    public final boolean isComplete()
    {
        return m_isComplete;
    }

    /**
     * Sets the index {@link #isEqualAt} compares.
     */
    public final void mark(int index)
    {
        m_mark = index;
    }

    /**
     * True if the character at the marked index equals the other node's at the index.
     */
    public final boolean isEqualAt(ChunkableNode other, int index)
    {
        // Both indexes point into the whole backing arrays, not relative to the chunk. Callers
        // must include getOffset() in the mark and in the index.
        return m_value.getArray()[m_mark] == other.m_value.getArray()[index];
    }
}
