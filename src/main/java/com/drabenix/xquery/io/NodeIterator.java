package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;

/**
 * A common interface for node iterators.
 * 
 */
public interface NodeIterator {

    /**
     * An empty node iterator.
     */
    public static final NodeIterator EMPTY_ITERATOR = new NodeIterator() {

        /** {@inheritDoc} */
        public boolean nextNode(OutputSequence output) {
            return false;
        }

        /** {@inheritDoc} */
        public NodeId getPosition() {
            // Reports the largest possible position, since it never yields a node.
            return SimpleNodeId.MAX;
        }

        /** {@inheritDoc} */
        public void resetSequence() {
        }
    };

    /**
     * Forwards to the next node in the sequence.
     * 
     * @param output
     *            the <code>OutputSequence</code> to store a node to
     * @return <code>true</code> if there is a node left, <code>false</code> otherwise.
     * @throws TLException
     *             if an error occurs storing the next node
     */
    boolean nextNode(OutputSequence output) throws TLException;

    /**
     * Returns the position of the last returned node.
     * 
     * @return the <code>NodeId</code>
     * @throws TLException
     *             if an error occurs retrieving the position
     */
    NodeId getPosition() throws TLException;

    /**
     * Resets the position of this node iterator.
     * 
     * @throws TLException
     *             if an error occurs resetting the position of this iterator
     */
    void resetSequence() throws TLException;

}
