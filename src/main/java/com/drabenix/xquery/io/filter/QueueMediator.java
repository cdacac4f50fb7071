/*
 * Declares how a NodeQueue and its producer coordinate: a queue asks for at least a minimum number
 * of nodes or context nodes, or waits for a node to complete, and the producer reports new nodes
 * and the end of production.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.QueryTerminatedException;

// the trait implemented by queue mediators
public interface QueueMediator
{
    public boolean isSynchronous();
    public boolean isActive();
    
    // methods used to manipulate the queue semaphore
    public void reset();
    public void requestMoreNodes(NodeQueue queue, int minimum, Context execContext) 
        throws QueryTerminatedException, TLException;
    public void requestMoreContextNodes(NodeQueue queue, int minimum) 
        throws QueryTerminatedException, TLException;
    public void waitUntilComplete(NodeQueue queue, Node node) 
        throws QueryTerminatedException, TLException;
    public void moreNodesProduced(NodeQueue queue, boolean isContextQueue) throws TLException;
    public void notifyProductionComplete();
}
