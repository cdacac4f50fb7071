package com.drabenix.xquery.io.filter.mediator;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.QueryTerminatedException;
import com.drabenix.xquery.io.filter.Context;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.NodeQueue;
import com.drabenix.xquery.io.filter.QueueMediator;

/**
 * QueueMediator implementation which blocks the requesting thread until
 * the requested nodes are produced, using the Java synchronization
 * framework.
 */

public class AsynchronousQueueMediator implements QueueMediator
{
	// The queue for which nodes are to become ready.

	private NodeQueue m_waitQueue;

	// The number of nodes requested within the current pause.

	private int m_requested;

	// Flag indicating whether the current request is for the context or not.

	private boolean m_lastRequestWasForContext;

	// Flag indicating whether production of the sequence is complete.

	private boolean m_isComplete;

	// The node for which it is necessary to wait for completion.

	private Node m_nodeAwaitingCompletion;

	// The total number of nodes produced since the last pause.

	private int m_numberOfNodesProduced;

	/**
	 * @see Object#toString()
	 */

	public String toString()
	{
		// The count is concatenated directly before the kind, so a request for 3 context nodes
		// reads "Waiting for 3context from (...)".
		return "Waiting for " + this.m_requested +
			(this.m_lastRequestWasForContext ? "context" : "non-context") +
			" from (" + this.m_waitQueue + ")";
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#isSynchronous()
	 */

	public final boolean isSynchronous()
	{
		return false;
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#isActive()
	 */

	public boolean isActive()
	{
		return !this.m_isComplete;
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#reset()
	 */

	public final void reset() {m_isComplete = false;}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#requestMoreNodes(NodeQueue,int,Context)
	 */

	public void requestMoreNodes(final NodeQueue queue,
		final int minimum, final Context context) throws QueryTerminatedException
	{
		// Both request methods record the queue first so that moreNodesProduced only counts
		// notifications from that queue.
		m_waitQueue = queue;
		m_requested = minimum;
		m_lastRequestWasForContext = false;

		// The loop rechecks after every wake-up, so a notify that does not meet the request, or a
		// spurious wake-up, simply waits again; completion ends the wait even when fewer nodes
		// arrived.
		while (this.unsatisfied(queue, minimum) && !this.m_isComplete)
		{
			doWaitForNodes(m_waitQueue);
		}

		// Clearing the counters here means each request counts only the nodes produced after it
		// was made.
		resetWaitState();
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#requestMoreContextNodes(NodeQueue,int)
	 */

	public void requestMoreContextNodes(final NodeQueue queue, final int minimum)
		throws QueryTerminatedException
	{
		m_requested = minimum;
		m_lastRequestWasForContext = true;

		m_waitQueue = queue;

		// Here the check reads the counter directly rather than calling unsatisfied, so a subclass
		// override of unsatisfied does not apply to context requests.
		while ((m_requested > m_numberOfNodesProduced) && !m_isComplete)
		{
			doWaitForNodes(m_waitQueue);
		}

		resetWaitState();
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#waitUntilComplete(NodeQueue,Node)
	 */

	public void waitUntilComplete(final NodeQueue queue, final Node node)
		throws QueryTerminatedException
	{
		// The queue and node are set again on each pass because they are cleared only on exit; the
		// loop ends once the node's extent becomes finite or production completes.
		while (node.isExtentInfinite() && this.isActive())
		{
			this.m_waitQueue = queue;
			this.m_nodeAwaitingCompletion = node;

			// The hook runs before wait so a subclass can release a stalled producer that would
			// otherwise never finish the node.
			this.beforeWaitComplete(node);

			try
			{
				// wait and notify need this object's monitor, so callers must hold it or
				// IllegalMonitorStateException is thrown.
				this.wait();
			}
			catch (InterruptedException exception)
			{
				// An interrupt is turned into query termination rather than resuming the wait.
				throw new QueryTerminatedException();
			}
		}

		resetWaitState();
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#moreNodesProduced(NodeQueue,boolean)
	 */

	public void moreNodesProduced(final NodeQueue queue, final boolean counted)
		throws TLException
	{
		//
		// We are only interested in invocations which relate to
		// notifications on the queue for which we are waiting.
		//

		if (m_waitQueue == queue)
		{
			// While a completion wait is pending, nodes are not counted; the waiter is only woken
			// once the awaited node's extent is finite.
			if (this.m_nodeAwaitingCompletion != null)
			{
				if (!this.m_nodeAwaitingCompletion.isExtentInfinite())
				{
					this.notify();
				}
			}
			else
			{
				//
				// Increment the production count since the
				// completion of the last request highlighting
				// whether the increment should relate to the
				// context node queue or the node queue.
				//

				if (!this.m_lastRequestWasForContext || counted)
				{
					this.m_numberOfNodesProduced++;
				}

				//
				// If one or more nodes have been produced in
				// response to our requests then we resume.
				//

				if ((this.m_requested + ((this.m_requested == 1) ? 1 : 0)) <=
					m_numberOfNodesProduced)
				{
					this.notify();
				}
			}
		}
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#notifyProductionComplete()
	 */

	public void notifyProductionComplete()
	{
		// notifyAll, not notify, so every waiting thread sees completion and leaves its loop.
		m_isComplete = true;
		notifyAll();
	}

	/**
	 * Resets the internal state to indicate there are no outstanding
	 * waits applicable to any queue.
	 */

	private void resetWaitState()
	{
		m_waitQueue = null;
		this.m_nodeAwaitingCompletion = null;
		m_requested = 0;
		this.m_numberOfNodesProduced = 0;
	}

	/**
	 * Returns true whenever the request should block until the queue
	 * requested produces the requested number of nodes.
	 *
	 * @param queue the queue to produce.
	 * @param requested the number of extra nodes requested.
	 * @return true if the execution thread should block.
	 */

	protected boolean unsatisfied(final NodeQueue queue, final int requested)
	{
		// The queue argument is unused here; subclasses may use it.
		return (requested > this.m_numberOfNodesProduced);
	}

	/**
	 * Causes the calling thread to block.
	 *
	 * @param queue the queue awaiting production.
	 * @throws QueryTerminatedException if blocking is aborted.
	 */

	protected void doWaitForNodes(final NodeQueue queue)
		throws QueryTerminatedException
	{
		try
		{
			this.wait();
		}
		catch (InterruptedException exception)
		{
			throw new QueryTerminatedException();
		}
	}

	/**
	 * Returns true if waiting for node production is in progress.
	 *
	 * @return true if the mediator is waiting for node production.
	 */

	protected final boolean isWaitingForNodes()
	{
		// Waiting counts as real only while the queue's current size is still below the request,
		// or a completion wait is pending.
		boolean isWaiting = (m_waitQueue != null);

		if (isWaiting)
		{
			isWaiting =
				(this.m_nodeAwaitingCompletion != null) ||
				(this.m_lastRequestWasForContext ?
					m_waitQueue.getContextNodeCount() :
					m_waitQueue.getNodeCount()) < this.m_requested;
		}

		return isWaiting;
	}

	/**
	 * Whenever it is necessary to perform some action prior to the
	 * thread blocking until completion occurs, this method should be
	 * overridden.
	 *
	 * @param node the node transition into complete state.
	 */

	protected void beforeWaitComplete(final Node node) {}
}
