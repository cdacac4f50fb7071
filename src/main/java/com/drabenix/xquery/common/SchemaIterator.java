package com.drabenix.xquery.common;

import com.drabenix.util.BitVector;

/**
 * SchemaIterator is an iterator for abstract context nodes (schema nodes). SchemaIterator
 * implements a bit set for incrementally evaluating the query engine's abstract evaluation.
 */
public class SchemaIterator {
    // Private member data.
    /**
     * Interface to our schema. This field is delayed bound due to the fact that the compiler does
     * not understand the contex in which some schema operations are happening.
     */
    private SchemaDefinition m_schemaDefinition;
    /**
     * Set of schema nodes represented by this.
     * @invariant m_nodeSet is the set of schema nodes currently in this object. m_nodeSet is read
     *            from when performing next() and set when performing include()
     */
    private BitVector m_nodeSet;
    /**
     * Iterator that points to a node in m_nodeSet.
     * @invariant m_iterator remembers our location in m_nodeSet, so next() knows where to start.
     */
    private BitVector.Iterator m_iterator;
    /**
     * Next available node.
     * @invariant m_next is the next schema node available, -1 if no more.
     */
    private int m_next;
    /**
     * Handle of the node last returned by next(), -1 if none.
     */
    private int m_current = -1;
    /**
     * The number of schema nodes that are contained in this iterator.
     */
    private int m_count;
    /**
     * Have we locked? If so, clear() keeps the node set.
     */
    private boolean m_isLocked;


    // Public interface.
    /**
     * Default constructor. Returns empty node set.
     */
    public SchemaIterator() {
        // m_count and m_isLocked keep their defaults, so a new iterator is unlocked with a count
        // of zero.
        m_schemaDefinition = null;
        m_nodeSet = new BitVector();
        m_iterator = null;
        m_next = 0;
    }

    /**
     * Private constructor for view generation only. Not publicly available.
     * @param nodeSet
     *            The set of schema nodes to copy.
     * @preconditions nodeSet is not null.
     */
    private SchemaIterator(SchemaIterator nodeSet) {
        assert nodeSet != null : "SchemaIterator(): schemaIterator is null.";
        m_schemaDefinition = nodeSet.m_schemaDefinition;
        // Shares the parent's bit vector rather than copying it, so later changes to either are
        // seen by both.
        m_nodeSet = nodeSet.m_nodeSet;
        m_iterator = null;
        m_next = 0;
    }

    /**
     * Locks this object.
     * @postconditions future calls to clear() keep the node set and count.
     */
    public final void lock() {
        m_isLocked = true;
    }

    /**
     * Unlocks this object.
     * @postconditions future calls to clear() empty the node set again.
     */
    public final void unlock() {
        m_isLocked = false;
    }

    /**
     * Makes sure we have something to call next() on.
     * @return True if it is OK to call next(). False otherwise.
     * @postconditions previous return implies the function that it will not return null.
     */
    public boolean hasNext() {
        // don't keep around iterator unless someone needs it
        if (m_iterator == null) {
            m_iterator = m_nodeSet.iterator();
            // The iterator is created lazily and m_next holds the next handle ahead of time; a
            // negative value marks the end.
            m_next = m_iterator.next();
        }
        return m_next >= 0;
    }

    /**
     * Returns the next available schema node in this iterator.
     * @return The next availble sechema node in this iterator, or null.
     * @preconditions every previous call to include has set the array of bits so that I am pointing
     *                during the first two calls to next() implies the first call will return the
     *                schema node at index 0 and the second will return the schema node at index 1.
     */
    public MetaNode next() {
        assert m_schemaDefinition != null : 
            "SchemaIterator::next(): m_schemaDefinition is null.";

        // don't keep around iterator unless someone needs it
        if (m_iterator == null) {
            m_iterator = m_nodeSet.iterator();
            m_next = m_iterator.next();
        }

        m_current = m_next;
        if (m_next >= 0) {
            // Requires target() to have been called first; handles are resolved to nodes only
            // through the schema definition.
            MetaNode node = m_schemaDefinition.getMetaNode(m_next);
            m_next = m_iterator.next();
            return node;
        }
        return null;
    }

    /**
     * Resets iterator so we start from beginning again.
     * @postconditions next() always points to the first bit set in m_nodeSet.
     */
    public void reset() {
        m_iterator = m_nodeSet.iterator();
        m_next = m_iterator.next();
        m_current = -1;
    }

    /**
     * Empties this iterator.
     * @postconditions m_nodeSet and m_Iterator do not contain references to any nodes.
     */
    public void clear() {
        // When locked, only the iteration state is reset; the node set and count survive.
        if (!m_isLocked) {
            m_count = 0;
            m_nodeSet.clear();
        }

        // Don't keep around iterator unless someone needs it.
        m_iterator = null;
        m_next = 0;
        m_current = -1;
    }

    /**
     * Associates a schema definition with this object.
     * @param schemaDefinition
     *            The schema definition.
     * @preconditions schemaDefinition is not null.
     */
    public void target(SchemaDefinition schemaDefinition) {
        m_schemaDefinition = schemaDefinition;
    }

    /**
     * Adds a node to the set of nodes represented by this iterator.
     * @param handle
     *            Handle of the node to be included.
     * @postconditions m_nodeSet contains handle.
     */
    public void include(int handle) {
        // The count only rises for a new handle, so including a handle twice leaves m_count
        // unchanged.
        if (!m_nodeSet.test(handle)) {
            m_count++;
        }
        m_nodeSet.set(handle);
    }

    /**
     * Adds a node to the set of nodes represented by this iterator.
     * @param nodes
     *            SchemaIterator associated with these nodes.
     * @preconditions node is not null, the bits in m_nodeSet are a superset of node.m_nodeSet this
     *                object's m_nodeSet has the associated bits set for all of the schema nodes
     *                contained in node.m_nodeSet.
     */
    public void include(SchemaIterator nodes) {
        assert nodes != null: 
            "SchemaIterator::include(): nodes is null.";
        // Walks the other iterator from its current position and leaves it exhausted; call
        // nodes.reset() first if it was already read.
        while (nodes.hasNext()) {
            include(nodes.next().getHandle());
        }
    }

    /**
     * Retrieves the number of nodes contained in this iterator.
     * @return The number of schema nodes that are represented by this iterator.
     * @preconditions m_count >= 0, num is the number of schema nodes represented by this object.
     */
    public int getCount() {
        return m_count;
    }

    /**
     * Retrieve if a certain node exists within a bitset
     * @param handle
     *            Handle of the node to be tested
     * @return True if the node is contained
     */
    public boolean contains(int handle) {
        return m_nodeSet.test(handle);
    }

    /**
     * Tests whether the given node is contained in this iterator.
     * @param metaNode
     *            The node to test.
     * @param exact
     *            True if the node found under the handle must also be the same instance.
     * @return True if the node is contained.
     */
    public boolean contains(MetaNode metaNode, boolean exact) {
        assert metaNode != null : 
            "SchemaIterator::contains(): metaNode is null.";
        boolean result = false;
        if (m_nodeSet.test(metaNode.getHandle())) {
            if (exact) {
                result = m_schemaDefinition.getMetaNode(metaNode.getHandle()) == metaNode;
            }
            else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Restricts this view to node that has index number.
     * @param node
     *            the context that is desired.
     * @return New SchemaIterator which contains only the selected node.
     * @preconditions index is a valid schema node handle (index >= 0).
     * @postconditions (new SchemaIterator)->hasNext() == true.
     */
    public final SchemaIterator restrictViewTo(MetaNode node) {
        assert node != null : 
            "SchemaIterator::restrictViewTo(): metaNode is null.";
        // The view shares this iterator's node set and schema definition, and the handle must
        // already be in the set.
        return new RestrictedView(node.getHandle());
    }

    /**
     * Takes the intersection of two SetIterators. Place the result in the result passed in.
     * @param result
     *            The resulting intersection of two SetIterators
     * @param schemaIterator
     *            SchemaIterator to intesect result with.
     * @returns The result.
     */
    public final SchemaIterator intersect(SchemaIterator result,
            SchemaIterator schemaIterator) {
        assert result != null: 
            "SchemaIterator::intersect(): result is null.";
        assert schemaIterator != null: 
            "SchemaIterator::intersect(): schemaIterator is null.";
        assert this.m_schemaDefinition == schemaIterator.m_schemaDefinition : 
            "SchemaIterator::intersect(): definitions are disjoint.";
        // result takes this object's definition, and receives a new set from intersect, so it no
        // longer shares its old one.
        result.m_schemaDefinition = this.m_schemaDefinition;
        result.m_nodeSet = this.m_nodeSet.intersect(schemaIterator.m_nodeSet);
        result.m_iterator = null;
        result.m_next = 0;
        result.m_current = -1;
        result.m_count = result.m_nodeSet.count();
        return result;
    }

    /**
     * Removes the node at the current iterator position.
     */
    public final void remove() {
        // m_current is the handle last returned by next(); when there is none it is negative,
        // which fails the assertion in remove(int).
        remove(m_current);
    }

    /**
     * Removes the specified target node from the set represented by this object.
     * @param metaNode
     *            The node in question. Not null.
     */
    public final void remove(MetaNode metaNode) {
        assert metaNode != null: 
            "SchemaIterator::remove(): metaNode is null.";
        remove(metaNode.getHandle());
    }

    /**
     * Removes the specified target handle from the bitset in this iterator
     * @param handle
     *            The handle of the node in question. Not negative.
     */
    public final void remove(int handle) {
        assert handle >= 0: 
            "SchemaIterator::remove(): handle is negative.";

        if (m_nodeSet.test(handle)) {
            // The count only drops when the bit was actually set, so removing an absent handle is
            // harmless.
            m_count--;
        }
        m_nodeSet.unset(handle);
    }

    /**
     * Removes any handles from the current bitvector set that are turned on in bitVector.
     * @param bitVector
     *            The set in question
     */
    public final void remove(BitVector bitVector) {
        m_nodeSet.minusLocal(bitVector);
        // Bulk operations recount from the bits rather than tracking the change.
        m_count = m_nodeSet.count();
    }

    /**
     * Removes any handles from the current bitvector set that are not turned on in the bitset
     * handed in. Can be considered intersection.
     * @param bitVector
     *            BitVector representing set to intersect with.
     */
    public final void keepOnly(BitVector bitVector) {
        assert bitVector != null;
        m_nodeSet.intersectLocal(bitVector);
        m_count = m_nodeSet.count();
    }

    /**
     * Subtracts the nodes of the passed in iterator from this one.
     * @param schemaIterator
     *            The other iterator whose nodes are removed from this one.
     */
    public final void minus(SchemaIterator schemaIterator) {
        assert schemaIterator != null;
        this.m_nodeSet.minusLocal(schemaIterator.m_nodeSet);
        m_count = m_nodeSet.count();
    }

    /**
     * Allows access to the BitVector contained in this iterator.
     * @return An iterator over the node set.
     */
    public final BitVector.Iterator getNodes() {
        // A fresh iterator over the set, independent of this object's own position.
        return m_nodeSet.iterator();
    }


    /**
     * A restricted view of a SchemaIterator. restrictViewTo() returns one of these RestrictedViews.
     */
    private final class RestrictedView extends SchemaIterator {
        /** Cached index of our only node. */
        private final int m_index;
        /**
         * Have we returned our only node yet?
         * m_hasNext is true if we have not yet reached the single value.
         */
        private boolean m_hasNext;

        /**
         * Private constructor - RestrictedViews are not generally available.
         * @param index
         *            The index requested (index of node to be restricted to).
         * @preconditions index is the index of a valid schema node.
         */
        private RestrictedView(int index) {
            super(SchemaIterator.this);
            assert SchemaIterator.this.m_nodeSet.test(index) : 
                "RestrictedView(): index is not contained in parent set.";
            m_index = index;
            m_hasNext = true;
        }

        public final boolean hasNext() {
            // True until the single node has been returned by next().
            return m_hasNext;
        }

        public boolean contains(int handle) {
            return handle == m_index;
        }

        public MetaNode next() {
            MetaNode metaNode = null;
            if (m_hasNext) {
                m_hasNext = false;
                // Resolved through the definition copied from the parent at construction time.
                metaNode = m_schemaDefinition.getMetaNode(m_index);
            }
            return metaNode;
        }

        public void reset() {
            m_hasNext = true;
        }

        public final void clear() {
            throw new UnsupportedOperationException("Cannot clear restricted views");
        }

        public final void target(SchemaDefinition target) {
            throw new UnsupportedOperationException(
                    "Cannot target new definition on restricted views");
        }

        public final void include(int index) {
            throw new UnsupportedOperationException(
                    "Cannot include new nodes on restricted views");
        }

        /**
         * Retrieves the number of nodes contained in this iterator.
         * @return The number of schema nodes that are represented by this iterator.
         * @preconditions m_count >= 0, num is the number of schema nodes represented by this
         *                object.
         */
        public final int getCount() {
            // Fixed at one, whatever happens to the shared parent set afterwards.
            return 1;
        }

        public boolean contains(MetaNode metaNode, boolean exact) {
            assert metaNode != null : 
                "RestrictedView::contains(): metaNode is null.";
            return metaNode.getHandle() == m_index
                   && (!exact || m_schemaDefinition.getMetaNode(m_index) == metaNode);
        }
    }
}
