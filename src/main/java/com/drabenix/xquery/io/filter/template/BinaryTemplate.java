/*
 * Records one binary chunk, a content type plus a slice of a byte array given by offset and
 * length, for replay into an output sequence or conversion into a Binary node. save stores the
 * arguments and clears the cached node. generate creates the Binary once and returns it with
 * reference() on repeat calls until the next save.
 */
package com.drabenix.xquery.io.filter.template;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.filter.Binary;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Node;

public class BinaryTemplate extends NodeTemplate
{
	private CharArrayReference m_contentType;
	private byte[] m_data;
	private int m_offset;
	private int m_length;

	public BinaryTemplate(boolean deepCopy)
	{
		super(deepCopy);
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#output(com.drabenix.xquery.io.filter.CachedStorageState, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void output(CachedStorageState result, OutputSequence sequence, int relativeDepth) throws TLException
	{
		sequence.storeBinary(m_identifier, m_contentType, m_data, m_offset, m_length, m_depth + relativeDepth, m_isComplete);
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#generate()
	 */
	public final Node generate()
	{
		if (m_node == null)
			m_node = new Binary(m_root, getNodeId(m_identifier), m_identifier, m_counter, m_data, m_offset, m_length, m_contentType == null ? null : m_contentType.copy(false), m_depth, m_isComplete);
		else
			m_node.reference();
		return m_node;
	}

	public final void save(Node root, int identifier, int counter, CharArrayReference contentType, byte[] data, int offset, int length, int depth, boolean isComplete)
	{
		super.save(root, identifier, counter, depth, isComplete);
		m_node = null;
		m_contentType = contentType;
		m_data = data;
		m_offset = offset;
		m_length = length;
	}
}
