/*
 * Deferred step that applies a simple restriction, under a condition set number, to an input
 * sequence.
 */
package com.drabenix.xquery.io.command;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;

public final class SimpleRestrictCommand extends InputSequenceCommand
{

	private final int m_conditionSet;
	private final SimpleRestriction m_restriction;

	public SimpleRestrictCommand(int conditionSet, SimpleRestriction restriction)
	{
		m_conditionSet = conditionSet;
		m_restriction = restriction;
	}

	/**
	 * The source must implement Restrictable, or the cast throws ClassCastException; null is
	 * returned because the step has no result.
	 */
	@Override
	public final Object execute(InputSequence source) throws TLException
	{
		((Restrictable) source).restrict(m_conditionSet, m_restriction);
		return null;
	}

}
