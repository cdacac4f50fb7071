package com.drabenix.xquery.io.filter;

import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;

/**
 * Per-store scratch state that hands out reused id objects instead of allocating a new one per
 * node.
 */
public class CachedStorageState {

    /**
     * The query runtime environment.
     */
    private final QueryRuntime m_queryRuntime;

    /**
     * This annotation is used to hold the type annotation information
     * associated with a node while it is being stored.
     *
     * @see #getAnnotation
     */
    private final ElementAnnotation m_elementAnnotation;

    /**
     * <p>A <code>SimpleNodeId</code> instance used for constructing the
     * instance of <code>UniqueId</code> that gets stored inside the current
     * document sequence.  It is reused for each call instead of creating a
     * new instance.
     *
     * @see #newSimpleNodeId
     * @see #newUniqueId
     */
    private final SimpleNodeId m_simpleNodeId;

    /**
     * <p>A <code>UniqueId</code> instance used for holding the document and
     * node ids that get stored inside the current document sequence.  It is
     * reused for each call instead of creating a new instance.
     *
     * @see #m_simpleNodeId
     * @see #newSimpleNodeId
     * @see #newUniqueId
     */
    private final UniqueId m_uniqueId;

    /**
     * Constructs a new instance of <code>CachedStorageState</code>.
     *
     * @param queryRuntime  The query runtime to use.
     */
    public CachedStorageState (final QueryRuntime queryRuntime) {
        m_queryRuntime     = queryRuntime;
        m_elementAnnotation = new ElementAnnotation();

        // These two objects are shared by every call, so any value a caller needs to keep must be
        // copied before the next call.
        m_simpleNodeId = new SimpleNodeId();
        m_uniqueId = new UniqueId();
    }

    /**
     * Returns the query runtime to use.
     */
    public final QueryRuntime getQueryRuntime () {
        return m_queryRuntime;
    }

    /**
     * Provides access to the annotation instance.
     */
    public final ElementAnnotation getAnnotation () {
        return m_elementAnnotation;
    }

    /**
     * <p>Returns a simple node id for the given counter value.</p>
     *
     * <p>The returned instance is shared, so it is not safe to keep using a
     * value obtained from this method after calling this method again.  This
     * restriction is also true of {@link #newUniqueId}.</p>
     *
     * @param   counter  The counter.
     *
     * @see #m_simpleNodeId
     * @see #newUniqueId
     */
    public final SimpleNodeId newSimpleNodeId(int counter) {
        // Overwrites the index held by the shared instance, which invalidates any earlier result.
        m_simpleNodeId.setIndex(counter);

        return m_simpleNodeId;
    }

    /**
     * <p>Returns a unique id for the given document and node ids.</p>
     *
     * <p>The returned instance is shared, so it is not safe to keep using a
     * value obtained from this method after calling this method again.  This
     * restriction is also true of {@link #newSimpleNodeId}.</p>
     *
     * @param   documentId  The document id.
     * @param   nodeId      The node id.
     *
     * @see #m_uniqueId
     * @see #newSimpleNodeId
     */
    public final UniqueId newUniqueId(CharArrayReference documentId, NodeId nodeId) {
        // The document id and node id replace the previous contents of the shared unique id.
        m_uniqueId.setDocumentId(documentId);
        m_uniqueId.setUniqueId(nodeId);

        return m_uniqueId;
    }

    /**
     * <p>Returns a unique id for the given document and counter.</p>
     *
     * <p>The returned instance is shared, so it is not safe to keep using a
     * value obtained from this method after calling this method again.  This
     * restriction is also true of {@link #newSimpleNodeId}.</p>
     *
     * @param   documentId  The document id.
     * @param   counter     The counter.
     *
     * @see #m_uniqueId
     * @see #newSimpleNodeId
     */
    public final UniqueId newUniqueId(CharArrayReference documentId, int counter) {
        m_uniqueId.setDocumentId(documentId);
        // This also overwrites the shared simple node id, so results from newSimpleNodeId become
        // invalid too.
        m_uniqueId.setUniqueId(newSimpleNodeId(counter));

        return m_uniqueId;
    }

}
