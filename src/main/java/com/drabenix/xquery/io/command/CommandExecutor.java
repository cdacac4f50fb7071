/*
 * Builds a pipeline over an input sequence in two stages. A single create or load command first
 * yields the working sequence, and setup commands such as restrictions, ordering and distinct are
 * then applied to it. The builder calls only record commands. No sequence is touched until
 * createBinding runs the create command and execute replays the setup list in the order the calls
 * were made. Call create or load before createBinding, since m_createCommand starts out null.
 */
package com.drabenix.xquery.io.command;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.ExistentialRestriction;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;

import java.util.ArrayList;
import java.util.List;

public class CommandExecutor
{

	protected InputSequence m_parentSequence;
	/**
	 * Starts as the shared empty sequence so that execute has a target even before createBinding.
	 */
	protected InputSequence m_sequence = EmptySequence.getInstance();
	protected InputSequenceCommand m_createCommand;
	protected final List<InputSequenceCommand> m_setupCommands = new ArrayList<InputSequenceCommand>();

	protected CommandExecutor()
	{
		super();
	}

	public final void useIteration(boolean isParallelIterationRequired)
	{
		m_setupCommands.add(new UseIterationCommand(isParallelIterationRequired));
	}

	public void create(String lexical, int axis, int inputMode, boolean isResetRequired)
	{
		// Each create or load call replaces the previous create command; create always passes true
		// for the parent-direct flag.
		m_createCommand = new CreateCommand(true, lexical, axis, inputMode, isResetRequired, true);
	}

	public void load(String lexical, int axis, int inputMode, boolean resetRequired, boolean isParentDirect) throws TLException
	{
		m_createCommand = new CreateCommand(false, lexical, axis, inputMode, resetRequired, isParentDirect);
	}

	public final void includeMetaNode(int parent, int index)
	{
		m_setupCommands.add(new IncludeMetaNodeCommand(parent, index));
	}

	public void distinct() throws TLException
	{
		m_setupCommands.add(new DistinctCommand());
	}

	public void empty(int conditionSet, ExistentialRestriction restriction) throws TLException
	{
		m_setupCommands.add(new EmptyCommand(conditionSet, restriction));
	}

	public void exists(int conditionSet, ExistentialRestriction restriction) throws TLException
	{
		m_setupCommands.add(new ExistsCommand(conditionSet, restriction));
	}

	public void restrict(int conditionSet, SimpleRestriction restriction) throws TLException
	{
		m_setupCommands.add(new SimpleRestrictCommand(conditionSet, restriction));
	}

	public void restrict(int conditionSet, BinaryRestriction restriction) throws TLException
	{
		m_setupCommands.add(new BinaryRestrictCommand(conditionSet, restriction));
	}

	public void joinRestrict(int conditionSet, JoinRestriction restriction) throws TLException
	{
		m_setupCommands.add(new JoinRestrictCommand(conditionSet, restriction));
	}

	public void order(FieldSet orderBySet, boolean stable, boolean ascending, boolean emptyLeast) throws TLException
	{
		m_setupCommands.add(new OrderCommand(orderBySet, stable, ascending, emptyLeast));
	}

	public void createBinding(InputSequence parent, InputSequence src) throws TLException
	{
		m_parentSequence = parent;
		m_sequence = src;
		// With a parent, the create command runs on the parent and src is overwritten by its
		// result; without a parent it runs on src.
		if (m_parentSequence == null)
		{
			m_sequence = (InputSequence) m_createCommand.execute(m_sequence);
		}
		else
		{
			m_sequence = (InputSequence) m_createCommand.execute(m_parentSequence);
		}
	}

	public void execute() throws TLException
	{
		// The list is never cleared, so calling execute again applies every setup command once
		// more to the current sequence.
		for (int index = 0, size = m_setupCommands.size(); index < size; ++index)
		{
			m_setupCommands.get(index).execute(m_sequence);
		}
	}

}
