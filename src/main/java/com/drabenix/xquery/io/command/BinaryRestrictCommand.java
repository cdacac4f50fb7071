/*
 * Deferred step that applies a binary restriction, under a condition set number, to an input
 * sequence.
 */
package com.drabenix.xquery.io.command;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.Restrictable;

public final class BinaryRestrictCommand extends InputSequenceCommand
{

	private final int m_conditionSet;
	private final BinaryRestriction m_restriction;

	public BinaryRestrictCommand(int conditionSet, BinaryRestriction restriction)
	{
		m_conditionSet = conditionSet;
		m_restriction = restriction;
	}

	/**
	 * The source must implement Restrictable, or the cast throws ClassCastException; the method
	 * returns null because the step has no result.
	 */
	@Override
	public final Object execute(InputSequence source) throws TLException
	{
		((Restrictable) source).restrict(m_conditionSet, m_restriction);
		return null;
	}

}
