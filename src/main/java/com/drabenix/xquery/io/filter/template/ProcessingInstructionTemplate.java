/*
 * Keeps a processing instruction's target and data between save and use. output writes both to the
 * sequence at the saved depth plus relativeDepth, passing CharArrayReference.SPACE as well.
 * generate builds a ProcessingInstruction once from copies made per the deep-copy flag, and
 * afterwards returns that node with reference() until the next save.
 */
package com.drabenix.xquery.io.filter.template;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.ProcessingInstruction;

public class ProcessingInstructionTemplate extends NodeTemplate
{
	private CharArrayReference m_target;
	private CharArrayReference m_data;

	public ProcessingInstructionTemplate(boolean deepCopy)
	{
		super(deepCopy);
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#output(com.drabenix.xquery.io.filter.CachedStorageState, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void output(CachedStorageState result, OutputSequence sequence, int relativeDepth) throws TLException
	{
		sequence.storePI(m_identifier, m_target, m_data, m_depth + relativeDepth, CharArrayReference.SPACE, m_isComplete);
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#generate()
	 */
	public final Node generate()
	{
		if (m_node == null)
			m_node = new ProcessingInstruction(m_root, getNodeId(m_identifier), m_identifier, m_counter, m_target.copy(m_isDeepCopy), m_data.copy(m_isDeepCopy), m_depth, m_isComplete);
		else
			m_node.reference();
		return m_node;
	}

	public final void save(Node root, int identifier, int counter, CharArrayReference target, CharArrayReference data, int depth, boolean isComplete)
	{
		super.save(root, identifier, counter, depth, isComplete);
		m_node = null;
		m_target = target;
		m_data = data;
	}
}
