/*
 * Wraps another node queue so that adding a context node and taking the next node both run while
 * holding the lock on the shared QueueMediator. Under that lock it keeps a running count of
 * context nodes. A plain add is refused once the calling thread is interrupted.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.QueryTerminatedException;

public class ChokedNodeQueue extends DelegatingNodeQueue {

    protected final QueueMediator m_synchro;
    protected int m_contextNodes;

    protected static final int MAX_CONTEXT_NODES = 1024;

    public ChokedNodeQueue (final QueueMediator synchro, final NodeQueue queue) {
        super(queue);

        assert synchro != null : "ChokedNodeQueue::ChokedNodeQueue(): synchro is null.";

        m_synchro = synchro;
    }

    public Node next (final Context context, boolean report) throws TLException {
        synchronized (m_synchro) {
            //
            // Keep track of the number of context nodes currently held by
            // the queue.
            //
            m_contextNodes--;

            return super.next(context, report);
        }
    }

    public void add (final Node node) {
        // On interruption the node is released before the exception is thrown, so a rejected node
        // is not left unreleased.
        if (Thread.currentThread().isInterrupted()) {
            node.release();

            throw new QueryTerminatedException();
        }

        super.add(node);
    }   

    public void addContext (final Node node) {
        synchronized (m_synchro) {
            //
            // Increment the number of context nodes in the queue.
            //
            m_contextNodes++;

            super.addContext(node);
        }
    }   
}
