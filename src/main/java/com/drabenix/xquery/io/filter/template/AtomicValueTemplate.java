/*
 * Holds one typed atomic value between a save call and later output or node creation. save copies
 * the value using the template's deep-copy flag and clears the cached node. generate builds an
 * AtomicValue once from a further copy of that value, and on later calls returns the same node
 * after calling reference() on it. output writes the value straight to the sequence.
 */
package com.drabenix.xquery.io.filter.template;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.filter.AtomicValue;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Node;

public class AtomicValueTemplate extends NodeTemplate
{
	/**
	 * Set only by save, through copyValue with the deep-copy flag; it is null until the first
	 * save, so output or generate must not run before save.
	 */
	private TypedValue m_typedValue;

	public AtomicValueTemplate(boolean deepCopy)
	{
		super(deepCopy);
	}
	
	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#output(com.drabenix.xquery.io.filter.CachedStorageState, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void output(CachedStorageState result, OutputSequence sequence, int relativeDepth) throws TLException
	{
		// nested values are written as text, top-level ones as typed values
		if (relativeDepth > 0)
			sequence.storeText(1, m_typedValue, relativeDepth, true);
		else
			sequence.storeTypedValue(m_typedValue);
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#generate()
	 */
	public final Node generate()
	{
		if (m_node == null)
			m_node = new AtomicValue(getNodeId(m_identifier), m_identifier, m_counter, m_typedValue.copyValue(m_isDeepCopy));
		else
			m_node.reference();
		return m_node;
	}

	public final void save(int identifier, int counter, TypedValue typedValue)
	{
		// Atomic values have no root, sit at depth 0 and are complete, so output takes its depth
		// from relativeDepth alone.
		super.save(null, identifier, counter, 0, true);
		m_node = null;
		m_typedValue = typedValue.copyValue(m_isDeepCopy);
	}
}
