/*
 * Deferred step that asks an input sequence to keep only distinct items.
 */
package com.drabenix.xquery.io.command;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.Restrictable;

public final class DistinctCommand extends InputSequenceCommand
{
	public DistinctCommand()
	{
		super();
	}

	/**
	 * The source must implement Restrictable, or the cast fails; null is returned.
	 */
	@Override
	public Object execute(InputSequence source) throws TLException
	{
		((Restrictable) source).distinct();
		return null;
	}

}
