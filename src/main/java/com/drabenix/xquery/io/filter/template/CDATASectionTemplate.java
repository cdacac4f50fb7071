/*
 * Keeps one CDATA section's text, depth and completeness flag between save and use. output writes
 * it to the sequence at the saved depth plus relativeDepth. generate builds a CDATASection once,
 * copying the text per the deep-copy flag, and afterwards returns that cached node with
 * reference() until save replaces the contents.
 */
package com.drabenix.xquery.io.filter.template;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.filter.CDATASection;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Node;

public class CDATASectionTemplate extends NodeTemplate
{
	private CharArrayReference m_value;

	public CDATASectionTemplate(boolean deepCopy)
	{
		super(deepCopy);
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#output(com.drabenix.xquery.io.filter.CachedStorageState, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void output(CachedStorageState result, OutputSequence sequence, int relativeDepth) throws TLException
	{
		sequence.storeCData(m_identifier, m_value, m_depth + relativeDepth, m_isComplete);
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#generate()
	 */
	public final Node generate()
	{
		if (m_node == null)
			m_node = new CDATASection(m_root, getNodeId(m_identifier), m_identifier, m_counter, m_value.copy(m_isDeepCopy), m_depth, m_isComplete);
		else
			m_node.reference();
		return m_node;
	}

	public final void save(Node root, int identifier, int counter, CharArrayReference value, int depth, boolean isComplete)
	{
		super.save(root, identifier, counter, depth, isComplete);
		m_node = null;
		m_value = value;
	}
}
