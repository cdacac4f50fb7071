/*
 * Deferred step that switches an input sequence to iteration and passes on whether parallel
 * iteration is required.
 */
package com.drabenix.xquery.io.command;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;

public final class UseIterationCommand extends InputSequenceCommand
{

	private final boolean m_isParallelIterationRequired;

	public UseIterationCommand(boolean isParallelIterationRequired)
	{
		m_isParallelIterationRequired = isParallelIterationRequired;
	}

	/**
	 * The source must implement the project's own Iterable interface, not java.lang.Iterable, or
	 * the cast fails; null is returned.
	 */
	@Override
	public Object execute(InputSequence source) throws TLException
	{
		((com.drabenix.xquery.io.Iterable) source).useIteration(m_isParallelIterationRequired);
		return null;
	}

}
