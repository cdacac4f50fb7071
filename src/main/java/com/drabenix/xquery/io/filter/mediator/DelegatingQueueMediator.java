package com.drabenix.xquery.io.filter.mediator;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.filter.Context;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.NodeQueue;
import com.drabenix.xquery.io.filter.QueueMediator;

/**
 * Simple delegation-style QueueMediator implementation.
 */

public class DelegatingQueueMediator implements QueueMediator
{
	// The queue mediator to which method calls are delegated.

	private QueueMediator m_queueMediator;

	/**
	 * Constructor accepting the queue mediator to which calls are delegated.
	 *
	 * @param queueMediator the delegate queue mediator.
	 */

	public DelegatingQueueMediator(final QueueMediator queueMediator)
	{
		// The delegate is used without a null check, so it must be set before any call.
		m_queueMediator = queueMediator;
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#isSynchronous()
	 */

	public boolean isSynchronous() {return m_queueMediator.isSynchronous();}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#isActive()
	 */

	public boolean isActive() {return m_queueMediator.isActive();}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#reset()
	 */

	public void reset() {m_queueMediator.reset();}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#requestMoreNodes(NodeQueue,int,Context)
	 */

	public void requestMoreNodes(final NodeQueue nodeQueue, final int minimum, final Context context) throws TLException
	{
		m_queueMediator.requestMoreNodes(nodeQueue, minimum, context);
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#requestMoreContextNodes(NodeQueue,int)
	 */

	public void requestMoreContextNodes(final NodeQueue nodeQueue, final int minimum) throws TLException
	{
		m_queueMediator.requestMoreContextNodes(nodeQueue, minimum);
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#waitUntilComplete(NodeQueue,Node)
	 */

	public void waitUntilComplete(final NodeQueue nodeQueue, final Node node) throws TLException
	{
		m_queueMediator.waitUntilComplete(nodeQueue, node);
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#moreNodesProduced(NodeQueue,boolean)
	 */

	public void moreNodesProduced(final NodeQueue nodeQueue, final boolean contextNode) throws TLException
	{
		m_queueMediator.moreNodesProduced(nodeQueue, contextNode);
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#notifyProductionComplete()
	 */

	public void notifyProductionComplete() {m_queueMediator.notifyProductionComplete();}

	/**
	 * Returns the queue mediator to which this mediator delegates.
	 *
	 * @return QueueMediator the queue mediator instance.
	 * @see #target(QueueMediator)
	 */

	public final QueueMediator getQueueMediator() {return m_queueMediator;}

	/**
	 * Resets the delegate mediator instance.
	 *
	 * @param queueMediator the new queue mediator instance.
	 */

	public final void target(final QueueMediator queueMediator)
	{
		// The hook runs while the old delegate is still in place, so it can inspect both.
		this.onTarget(queueMediator);
		m_queueMediator = queueMediator;
	}

	/**
	 * Invoked before the delegate mediator is targetted in case there is
	 * additional management required.
	 *
	 * @param queueMediator the mediator to which this mediator will delegate.
	 */

	protected void onTarget(final QueueMediator queueMediator) {}
}
