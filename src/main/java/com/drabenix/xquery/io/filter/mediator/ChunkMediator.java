package com.drabenix.xquery.io.filter.mediator;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.QueryTerminatedException;
import com.drabenix.xquery.io.filter.NodeQueue;

/**
 * @see com.drabenix.xquery.io.filter.mediator.AsynchronousQueueMediator
 */

public class ChunkMediator extends AsynchronousQueueMediator
{
	// The chunk-size indicating how many nodes to produce with
	// each iteration resulting in a stall.

	private int m_chunkSize;

	// Used to determine whether it is necessary to stall.

	private int m_countdown;

	// The total number of nodes to produce.

	private int m_totalNodeLimit;

	/**
	 * Constructor accepting the size of the chunks of data to process
	 * prior to stalling.
	 *
	 * @param chunkSize the size of the chunk prior to stalling.
	 */

	public ChunkMediator(final int chunkSize)
	{
		// Integer.MAX_VALUE acts as the "no limit" marker checked in moreNodesProduced.
		this(chunkSize, Integer.MAX_VALUE);
	}

	/**
	 * Constructor accepting the size of the chunks of data to process
	 * prior to stalling.
	 *
	 * @param chunkSize the size of the chunk prior to stalling.
	 * @param totalNodeLimit the total number of nodes to send over
	 *	the mediator.
	 */

	public ChunkMediator(final int chunkSize, final int totalNodeLimit)
	{
		m_chunkSize = chunkSize;
		m_countdown = chunkSize;
		m_totalNodeLimit = totalNodeLimit;
	}

	/**
	 * @see com.drabenix.xquery.io.filter.mediator.AsynchronousQueueMediator#moreNodesProduced(NodeQueue,boolean)
	 */

	public void moreNodesProduced(final NodeQueue queue, final boolean counted)
		throws TLException
	{
		// Only counted nodes advance the countdown; when it reaches zero the producer stalls until
		// a consumer resumes it.
		if (counted && (--m_countdown == 0)) this.stall();

		// Once the queue holds the limit, the countdown is set to 1 so the next counted node
		// stalls the producer again.
		if ((m_totalNodeLimit < Integer.MAX_VALUE) && (queue.getNodeCount() >= m_totalNodeLimit))
		{
			m_countdown = 1;
		}

		super.moreNodesProduced(queue, counted);
	}

	/**
	 * @see com.drabenix.xquery.io.filter.mediator.AsynchronousQueueMediator#notifyProductionComplete()
	 */

	public void notifyProductionComplete()
	{
		// Resuming with true before signalling completion lets a stalled producer skip any further
		// wait in stall.
		this.resume(true);
		super.notifyProductionComplete();
	}

	/**
	 * @see com.drabenix.xquery.io.filter.mediator.AsynchronousQueueMediator#doWaitForNodes(NodeQueue)
	 */

	protected void doWaitForNodes(final NodeQueue queue)
	{
		// A countdown of zero means a chunk finished, so it is refilled before the producer is
		// released.
		if (m_countdown == 0)
		{
			m_countdown = m_chunkSize;
			this.resume(false);
		}
		else if (m_isStalled)
		{
			// A stall with a non-zero countdown can only come from the node limit path.
			assert m_totalNodeLimit < Integer.MAX_VALUE;
			this.resume(false);
		}

		super.doWaitForNodes(queue);
	}

	/**
	 * Modifies the chunk size prior to stalling the execution thread.
	 *
	 * @param chunkSize the new chunk size.
	 */

	public void setChunkSize(final int chunkSize)
	{
		m_chunkSize = chunkSize;
	}

	/**
	 * Causes the execution thread to stall.
	 */

	protected void stall()
	{
		synchronized (this)
		{
			try
			{
				m_isStalled = true;
				// Wakes the waiting consumer before this thread waits, so consumer and producer
				// take turns.
				this.notify();
				if (!m_isProductionComplete) this.wait();
			}
			catch (InterruptedException exception)
			{
				throw new QueryTerminatedException();
			}
		}
	}

	/**
	 * Resumes a stalled execution thread.
	 *
	 * @param isProductionComplete indicating whether the resumed execution
	 *	should be completion response.
	 */

	protected void resume(final boolean isProductionComplete)
	{
		synchronized (this)
		{
			this.notify();
			m_isProductionComplete = isProductionComplete;
			m_isStalled = false;
		}
	}

	/**
	 * @see com.drabenix.xquery.io.filter.mediator.AsynchronousQueueMediator#unsatisfied(NodeQueue,int)
	 */

	protected boolean unsatisfied(final NodeQueue queue, final int requested)
	{
		// A stall counts as satisfied so the consumer stops waiting and takes the nodes already
		// produced.
		return (!m_isStalled && super.unsatisfied(queue,requested));
	}

	// A flag indicating whether the execution thread is stalled.

	private boolean m_isStalled;

	// A flag indicating whether production of the sequence was completed.

	private boolean m_isProductionComplete;
}
