package com.drabenix.xquery.cache;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.UniqueId;

/**
 * InMemoryShadowEntry creates a shadow entry over another entry.
 * References to the shadow entry act directly upon a subrange of the
 * parent (or shadow caster) entry.
 */

class InMemoryShadowEntry extends InMemoryCacheEntry
{
    /**
     * Creates a shadow pointing to an entry
     */
    InMemoryShadowEntry (InMemoryCacheEntry parent, int position, int limit)
    {
        // The shadow is built over the parent's state through super(parent) and keeps the parent
        // for reference counting.
        super (parent);

        m_cacheEntry = parent;
        m_begin = position;
        m_span = limit;
    }

    public final void reference ()
    {
        // Reference counting is delegated to the parent, which owns the shared buffers.
        m_cacheEntry.reference ();
    }

    public final void release ()
    {
        m_cacheEntry.release ();
    }

   /**
     * Cause the entry to behave as if it were empty.
     */
    public final void flush ()
    {
        // Only the shadow's own count is cleared. The parent's data is left untouched.
        m_count = 0;
    }

    /**
     * The lighter version of next().  Brings the backing store in sync with the
     * node in the cache if there is any.
     *
     * @see CacheEntry#next
     */
    public int next (int position, CacheSequence cacheSequence, int adjustment, boolean bind, UniqueId nodeId)
    {
        // The scan never starts before m_begin, even if the caller's adjustment is lower.
        int offset = (adjustment < m_begin) ? m_begin : adjustment;
        
        // Returns -1 when the start is already past the window of m_span table slots.
        if (offset - m_begin >= m_span) 
            return -1;

        if (null != cacheSequence) {
            int referenceOffset = cacheSequence.m_position;

            if (offset < referenceOffset)
                offset = referenceOffset;

            int[] offsets = m_offsetTable;

            // The table holds pairs of position id and packed buffer/offset. The scan stops at the
            // window end or at the last complete pair.
            for (int i = offset; i + 1 < offsets.length && i - m_begin < m_span; i += 2) {
                int positionId = offsets [i];

                if (positionId == position) {
                    if (!bind) {
                        int indices = offsets [i + 1];

                        // The packed offset splits into a buffer index in the high 16 bits and an
                        // array index in the low 16, matching the renderer's getCurrentPosition.
                        m_currentBuffer = indices >> 16;
                        m_aryIndex = indices & 0xffff;
                        CharArrayReference reference = m_references [m_currentBuffer];
                        m_array = reference.getArray ();
                        m_end = reference.getOffset () + reference.getLength ();
                        parseUniqueId ();
                    }

                    m_nodeId = peekNodeId ();
                    nodeId.setUniqueId (m_nodeId);
                    nodeId.setDocumentId (m_documentURI);

                    // Returning the index after this pair lets the caller resume the scan from
                    // there.
                    return i + 2;
                } else if (positionId == cacheSequence.m_identifier) {
                    /* We've reached the underlying cache sequence's position. */
                    return -1;
                }
            }
        } else {
            // This loop has no i + 1 bound, unlike the branch above, so the table is expected to
            // hold complete pairs.
            for (int i = offset; i < m_offsetTable.length && i - m_begin < m_span; i += 2) {
                if (m_offsetTable [i] == position) {
                    if (!bind) {
                        int indices = m_offsetTable [i + 1];

                        m_currentBuffer = indices >> 16;
                        m_aryIndex = indices & 0xffff;

                        CharArrayReference reference = m_references [m_currentBuffer];
                        m_array = reference.getArray ();
                        m_end = reference.getOffset () + reference.getLength ();
                        parseUniqueId ();
                    }

                    m_nodeId = peekNodeId ();
                    nodeId.setUniqueId (m_nodeId);
                    nodeId.setDocumentId (m_documentURI);

                    return i + 2;
                }
            }
        }

        return -1;
    }

    /**
     * Reset is deliberately empty, because the state it would clear belongs to the parent entry.
     */
    public void reset () {}

    protected InMemoryCacheEntry shadowCaster ()
    {
        return m_cacheEntry;
    }

    /***************************************************************** Data ***/

    protected InMemoryCacheEntry m_cacheEntry;

    protected int m_begin;
    protected int m_span;

}
