/*
 * Deferred step that either initialises the given sequence in place or loads a new sequence from
 * it, depending on the create flag.
 */
package com.drabenix.xquery.io.command;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;

public class CreateCommand extends InputSequenceCommand {

	protected String m_lexical;
	protected int m_axis;
	protected int m_inputMode;
	protected boolean m_isResetRequired;
	protected boolean m_isCreate;
	protected boolean m_isParentDirect;

	public CreateCommand(boolean isCreate, String lexical, int axis, int inputMode, boolean isResetRequired, boolean isParentDirect)
	{
		m_isCreate = isCreate;
		m_lexical = lexical;
		m_axis = axis;
		m_inputMode = inputMode;
		m_isResetRequired = isResetRequired;
		m_isParentDirect = isParentDirect;
	}

	@Override
	public Object execute(InputSequence source) throws TLException{
		if (m_isCreate)
		{
			// create works on the given sequence itself
			source.create(m_lexical, m_axis, m_inputMode, m_isResetRequired);
			return source;
		}
		// Load mode returns whatever the source's load produces, and CommandExecutor then uses
		// that as its working sequence.
		return source.load(m_lexical, m_axis, m_inputMode, m_isResetRequired, m_isParentDirect);
	}
}
