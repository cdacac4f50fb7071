/*
 * Deferred step that applies an existential exists test, under a condition set number, to an input
 * sequence.
 */
package com.drabenix.xquery.io.command;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.ExistentialRestriction;
import com.drabenix.xquery.io.pushdown.Restrictable;

public final class ExistsCommand extends InputSequenceCommand
{

	private final int m_conditionSet;
	private final ExistentialRestriction m_restriction;

	public ExistsCommand(int conditionSet, ExistentialRestriction restriction)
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
		((Restrictable) source).exists(m_conditionSet, m_restriction);
		return null;
	}

}
