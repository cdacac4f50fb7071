/*
 * Deferred step that applies a join restriction, under a condition set number, to an input
 * sequence.
 */
package com.drabenix.xquery.io.command;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.join.JoinRestrictable;

public final class JoinRestrictCommand extends InputSequenceCommand
{

	private final int m_conditionSet;
	private final JoinRestriction m_restriction;

	public JoinRestrictCommand(int conditionSet, JoinRestriction restriction)
	{
		m_conditionSet = conditionSet;
		m_restriction = restriction;
	}

	/**
	 * Here the source must implement JoinRestrictable rather than Restrictable, or the cast throws
	 * ClassCastException; null is returned.
	 */
	@Override
	public final Object execute(InputSequence source) throws TLException
	{
		((JoinRestrictable) source).joinRestrict(m_conditionSet, m_restriction);
		return null;
	}

}
