/*
 * Deferred step that orders an input sequence by a field set and passes on the stable, ascending
 * and empty-least flags unchanged.
 */
package com.drabenix.xquery.io.command;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.io.pushdown.Orderable;

public final class OrderCommand extends InputSequenceCommand
{

	final FieldSet m_fieldSet;
	final boolean m_isStable;
	final boolean m_isAscending;
	final boolean m_isEmptyLeast;

	public OrderCommand(FieldSet fieldSet, boolean isStable, boolean isAscending, boolean isEmptyLeast)
	{
		m_fieldSet = fieldSet;
		m_isStable = isStable;
		m_isAscending = isAscending;
		m_isEmptyLeast = isEmptyLeast;
	}

	/**
	 * The source must implement Orderable, or the cast throws ClassCastException; the step returns
	 * null because it has no result.
	 */
	@Override
	public Object execute(InputSequence source) throws TLException
	{
		((Orderable) source).order(m_fieldSet, m_isStable, m_isAscending, m_isEmptyLeast);
		return null;
	}

}
