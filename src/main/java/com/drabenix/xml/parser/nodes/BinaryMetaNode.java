/*
 * Holds one chunk of binary content as an immutable event of node kind 18, with its own copy of
 * the bytes, an optional content type and whether the chunk is the last.
 */
package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;

import java.util.Arrays;
import java.util.Objects;

/**
 * A chunk of binary data.
 */
public final class BinaryMetaNode extends BaseMetaNode
{
    private final CharArrayReference m_contentType;
    private final byte[] m_data;
    private final boolean m_isComplete;

    /**
     * Keeps a copy of the bytes.
     */
    public BinaryMetaNode(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length, int depth,
                          boolean isComplete)
    {
        super(nodeId, depth);
        m_contentType = contentType != null ? contentType.copy(true) : null;
        // Copies buffer from offset up to offset + length, so later writes to the caller's buffer
        // don't reach the node; for example, offset 4 and length 3 keep bytes 4, 5 and 6.
        m_data = Arrays.copyOfRange(buffer, offset, offset + length);
        m_isComplete = isComplete;
    }

    public int getNodeType()
    {
        return 18;
    }

    public CharArrayReference getContentType()
    {
        return m_contentType;
    }

    public byte[] getData()
    {
        return m_data;
    }

    public boolean isComplete()
    {
        return m_isComplete;
    }

    /**
     * True for a binary node with the same bytes and completeness.
     */
    public boolean equals(Object other)
    {
        // Equality ignores node id, depth and content type, so chunks from different places with
        // the same bytes and flag compare equal.
        return other instanceof BinaryMetaNode && Arrays.equals(m_data, ((BinaryMetaNode) other).m_data)
               && m_isComplete == ((BinaryMetaNode) other).m_isComplete;
    }

    public int hashCode()
    {
        // Hashes exactly the two fields equals compares, so equal nodes get equal hashes.
        return Objects.hash(Arrays.hashCode(m_data), m_isComplete);
    }
}
