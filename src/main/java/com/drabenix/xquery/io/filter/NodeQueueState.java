/*
 * Holds a cursor position over a node queue: the current node, an integer position, a context
 * position and an optional iterator over an IntQueue. reset() and copy() both replace the iterator
 * with a fresh one from getIterator() on the queue the old iterator runs over, instead of sharing
 * it, and when no iterator is set they leave it null.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.util.IntQueue;

public class NodeQueueState
{
    // queue cursor
    private Node m_node;
    private int m_current;
    private int m_currentContext;
    private IntQueue.Iterator m_contextIterator;

    // constructs a queue state given the passed parameters
    public NodeQueueState(Node node, int current) {
        m_node = node;
        m_current = current;
        // The context position starts at zero, and only setCurrentContext, reset and copy change
        // it.
        m_currentContext = 0;
    }

    // accessors
    public Node getNode() {
        return m_node;
    }

    public int getCurrent() {
        return m_current;
    }

    public void setNode(Node node) {
        m_node = node;
    }

    public void setCurrent(int current) {
        m_current = current;
    }

    public void setCurrentContext(int currentContext) {
        m_currentContext = currentContext;
    }

    public IntQueue.Iterator getContextIterator() {
        return m_contextIterator;
    }

    public void setContextIterator(IntQueue.Iterator contextIterator) {
        m_contextIterator = contextIterator;
    } 

    // resets the node queue state
    public void reset() {
        m_node = null;
        m_current = 0;
        m_currentContext = 0;
        if (m_contextIterator != null) {
            m_contextIterator = 
                m_contextIterator.getQueueBeingIteratedOver().getIterator();
        }
    }

    // Makes a copy of this node queue state
    public NodeQueueState copy() {
        NodeQueueState ndState = new NodeQueueState(m_node, m_current);
        ndState.m_currentContext = m_currentContext;
        if (m_contextIterator != null) {
            ndState.m_contextIterator =
                m_contextIterator.getQueueBeingIteratedOver().getIterator();
        }
        return ndState;
    }

}
