package com.drabenix.xquery.io.filter.mediator;

import com.drabenix.error.TLException;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryTerminatedException;
import com.drabenix.xquery.io.filter.Context;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.NodeQueue;

/**
 * QueueMediator implementation which suspends the producer thread each
 * time the node count of a queue reaches a multiple of 512, unless a
 * consumer is waiting for nodes.
 */

public class ThrottledQueueMediator extends AsynchronousQueueMediator
{
	/**
	 * Main constructor for the ThrottledQueueMediator.
	 *
	 * @param runtime the implementation of the query-runtime.
	 */

	public ThrottledQueueMediator(final QueryRuntime runtime) {m_trace = runtime.getSystemLog();}

	/**
	 * @see com.drabenix.xquery.io.filter.mediator.AsynchronousQueueMediator#beforeWaitComplete(Node)
	 */

	protected void beforeWaitComplete(final Node node)
	{
		// Releases a stalled producer so the awaited node can finish.
		if (m_isStalled && !node.isComplete()) this.resume();
	}

	/**
	 * @see com.drabenix.xquery.io.filter.mediator.AsynchronousQueueMediator#waitUntilComplete(NodeQueue,Node)
	 */

	public void waitUntilComplete(final NodeQueue queue, final Node node) throws QueryTerminatedException
	{
		super.waitUntilComplete(queue, node);
	}

	/**
	 * @see com.drabenix.xquery.io.filter.mediator.AsynchronousQueueMediator#requestMoreContextNodes(NodeQueue,int)
	 */

	public void requestMoreContextNodes(final NodeQueue queue, final int minimum) throws QueryTerminatedException
	{
		// The producer is released only when the queue cannot yet satisfy the request.
		if (m_isStalled && (queue.getContextNodeCount() < minimum)) this.resume();
		super.requestMoreContextNodes(queue, minimum);
	}

	/**
	 * @see com.drabenix.xquery.io.filter.mediator.AsynchronousQueueMediator#requestMoreNodes(NodeQueue,int,Context)
	 */

	public void requestMoreNodes(final NodeQueue queue, final int minimum, final Context context) throws QueryTerminatedException
	{
		if (m_isStalled && (queue.getNodeCount() < minimum)) this.resume();
		super.requestMoreNodes(queue, minimum, context);
	}

	/**
	 * @see com.drabenix.xquery.io.filter.mediator.AsynchronousQueueMediator#moreNodesProduced(NodeQueue,boolean)
	 */

	public void moreNodesProduced(final NodeQueue queue, final boolean contextNode)
		throws TLException
	{
		final int nodeCount = queue.getNodeCount();

		// Masking with 511 tests for multiples of 512, e.g. counts 512 and 1024 stall, 0 never
		// does.
		if ((nodeCount > 0) && ((nodeCount & THROTTLE_MODULO) == 0))
		{
			// Waiting consumers are woken before the producer stalls so they can drain the queue.
			this.notifyAll();
			this.stall();
		}

		super.moreNodesProduced(queue, contextNode);
	}

	/**
	 * @see com.drabenix.xquery.io.filter.mediator.AsynchronousQueueMediator#doWaitForNodes(NodeQueue)
	 */

	protected void doWaitForNodes(final NodeQueue queue)
	{
		if (m_isStalled) this.resume();

		super.doWaitForNodes(queue);
	}

	/**
	 * Puts the thread into stalled state.
	 */

	private void stall()
	{
		// The producer does not stall while a consumer still waits on an unsatisfied request,
		// since both would block.
		if (!this.isWaitingForNodes())
		{
			try
			{
				m_isStalled = true;
				this.wait();
			}
			catch (InterruptedException exception)
			{
				throw new QueryTerminatedException();
			}
			finally
			{
				// The flag is cleared however the wait ends, including on interrupt.
				m_isStalled = false;
			}
		}
	}

	/**
	 * Resumes the producer thread.
	 */

	private void resume()
	{
		this.notifyAll();
	}

	// The system log to which trace information is to be written.

	protected final Log m_trace;

	// A flag indicating whether the execution thread is stalled.

	private boolean m_isStalled;

	//
	// The mask applied to the node count to decide when the producer
	// thread should stall.
	//

	private static final int THROTTLE_MODULO = 511;
}
