package com.drabenix.xquery.io.filter.mediator;

import com.drabenix.xquery.io.QueryTerminatedException;
import com.drabenix.xquery.io.filter.Context;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.NodeQueue;
import com.drabenix.xquery.io.filter.QueueMediator;

/**
 * QueueMediator implementation which assumes the work is to be performed
 * within the calling thread.
 */

public class SequentialQueueMediator implements QueueMediator
{
	/**
	 * Private constructor because there is at most one instance of
	 * the SequentialQueueMediator associated.
	 */

	private SequentialQueueMediator() {}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#isSynchronous()
	 */

	public final boolean isSynchronous() {return true;}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#isActive()
	 */

	public final boolean isActive() {return false;}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#reset()
	 */

	public final void reset() {}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#requestMoreNodes(NodeQueue,int,Context)
	 */

	public final void requestMoreNodes(final NodeQueue queue, final int minimum, final Context context)
		throws QueryTerminatedException
	{
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#requestMoreContextNodes(NodeQueue,int)
	 */

	public final void requestMoreContextNodes(final NodeQueue queue, final int minimum)
		throws QueryTerminatedException
	{
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#waitUntilComplete(NodeQueue,Node)
	 */

	public final void waitUntilComplete(final NodeQueue queue, final Node node)
		throws QueryTerminatedException
	{
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#moreNodesProduced(NodeQueue,boolean)
	 */

	public final void moreNodesProduced(final NodeQueue queue, final boolean contextNode) {}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#notifyProductionComplete()
	 */

	public final void notifyProductionComplete() {}

	/**
	 * Returns the single instance associated with this class because
	 * the mediator is stateless.
	 *
	 * @return SequentialQueueMediator the singleton instance.
	 */

	public static SequentialQueueMediator getInstance() {return INSTANCE;}

	// The singleton instance associated with this mediator.

	private static final SequentialQueueMediator INSTANCE = new SequentialQueueMediator();
}
