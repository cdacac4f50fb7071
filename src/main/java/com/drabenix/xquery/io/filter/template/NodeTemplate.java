/*
 * Base for reusable holders that each record one node's data, replay it into an OutputSequence or
 * build a filter Node from it. The shared save stores the root, identifier, counter, depth and
 * completeness, and clears m_node so the next generate builds a fresh node. The node id is set
 * separately and survives those saves. Both match methods return false unless a subclass overrides
 * them.
 */
package com.drabenix.xquery.io.filter.template;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.FilterTest;
import com.drabenix.xquery.io.filter.Node;

public abstract class NodeTemplate
{
	protected Node m_root;
	protected int m_identifier;
	protected NodeId m_nodeId;
	protected int m_counter;
	protected int m_depth;
	protected boolean m_isComplete;
	protected final boolean m_isDeepCopy;
	/** cached node, reused by generate() until the next save */
	protected Node m_node;

	/**
	 * @param deepCopy whether generated nodes deep-copy their values
	 */
	protected NodeTemplate(boolean deepCopy)
	{
		m_isDeepCopy = deepCopy;
	}
	
	/**
	 * The other save does not reset this, so one id keeps being copied into new nodes until it is
	 * replaced; with no id set, nodes get null.
	 */
	public void save(NodeId id)
	{
		m_nodeId = id;
	}

	public abstract void output(CachedStorageState result, OutputSequence sequence, int relativeDepth) throws TLException;
	
	public abstract Node generate();

	public final void save(Node root, int identifier, int counter, int depth, boolean isComplete)
	{
		m_root = root;
		m_identifier = identifier;
		m_counter = counter;
		m_depth = depth;
		m_isComplete = isComplete;
		m_node = null;
	}

	public boolean match(int state, FilterTest test)
	{
		return false;
	}
	
	public boolean match(int state, int nameId)
	{
		return false;
	}
	
	protected NodeId getNodeId(int identifier)
	{
		// Each call returns a new copy of the saved id, or null if none was saved.
		return (m_nodeId != null) ? m_nodeId.copy() : null;
	}
}
