/*
 * Represents a document node captured by its URI; it has no root and always sits at depth 0. save
 * records the identifier, counter and URI. output emits the document only when it is at the top of
 * the replay. generate creates one Document node, then reuses it with reference() until the next
 * save.
 */
package com.drabenix.xquery.io.filter.template;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Document;
import com.drabenix.xquery.io.filter.FilterModel;
import com.drabenix.xquery.io.filter.Node;

public class DocumentTemplate extends NodeTemplate
{
	private CharArrayReference m_documentURI;
	
	public DocumentTemplate(boolean deepCopy)
	{
		super(deepCopy);
	}
	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#output(com.drabenix.xquery.io.filter.CachedStorageState, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void output(CachedStorageState result, OutputSequence sequence, int relativeDepth) throws TLException
	{
		// A document nested inside another replay writes nothing, since only relativeDepth 0
		// stores it.
		if (relativeDepth == 0)
			sequence.storeDocument(m_documentURI);
	}
	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#generate()
	 */
	public final Node generate()
	{
		if (m_node == null)
			m_node = new Document(getNodeId(m_identifier), m_identifier, m_counter, m_documentURI == null ? null : m_documentURI.copy(m_isDeepCopy));
		else
			m_node.reference();
		return m_node;
	}
	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#match(int, int)
	 */
	public final boolean match(int state, int nameId)
	{
		// Documents have no name, so only the wildcard nameId 0 can match.
		return (nameId == 0 && FilterModel.hasDocument(state));
	}

	public final void save(int identifier, int counter, CharArrayReference documentURI)
	{
		super.save(null, identifier, counter, 0, true);
		m_node = null;
		m_documentURI = documentURI;
	}
}
