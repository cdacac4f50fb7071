/*
 * Deferred step that asks an input sequence to include the meta node given by a parent and an
 * index; it returns null.
 */
package com.drabenix.xquery.io.command;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;

public final class IncludeMetaNodeCommand extends InputSequenceCommand
{

	final int m_parent;
	final int m_index;

	public IncludeMetaNodeCommand(int parent, int index)
	{
		m_parent = parent;
		m_index = index;
	}

	@Override
	public Object execute(InputSequence source) throws TLException
	{
		source.includeMetaNode(m_parent, m_index);
		return null;
	}

}
