/*
 * Holds a namespace binding, a prefix and a URI either of which may be null, for replay or
 * conversion into a Namespace node. save stores the references and clears the cached node.
 * generate makes one Namespace, copying the non-null parts per the deep-copy flag, and reuses it
 * through reference() until the next save.
 */
package com.drabenix.xquery.io.filter.template;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Namespace;
import com.drabenix.xquery.io.filter.Node;

public class NamespaceTemplate extends NodeTemplate
{
	private CharArrayReference m_prefix;
	private CharArrayReference m_namespaceURI;

	public NamespaceTemplate(boolean deepCopy)
	{
		super(deepCopy);
	}
	
	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#output(com.drabenix.xquery.io.filter.CachedStorageState, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void output(CachedStorageState result, OutputSequence sequence, int relativeDepth) throws TLException
	{
		// Depth is m_depth plus relativeDepth, so a binding saved at depth 1 and replayed with
		// relativeDepth 2 is written at depth 3.
		sequence.storeNamespace(m_identifier, m_prefix, m_namespaceURI, m_depth + relativeDepth, null, m_isComplete);
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#generate()
	 */
	public final Node generate()
	{
		if (m_node == null)
			m_node = new Namespace(m_root, getNodeId(m_identifier), m_identifier, m_counter, m_prefix == null ? null : m_prefix.copy(m_isDeepCopy), m_namespaceURI == null ? null : m_namespaceURI.copy(m_isDeepCopy), m_depth);
		else
			m_node.reference();
		return m_node;
	}

	public final void save(Node root, int identifier, int counter, CharArrayReference prefix, CharArrayReference namespaceURI, int depth, boolean isComplete)
	{
		super.save(root, identifier, counter, depth, isComplete);
		m_node = null;
		m_prefix = prefix;
		m_namespaceURI = namespaceURI;
	}
}
