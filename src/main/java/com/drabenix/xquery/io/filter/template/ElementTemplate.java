/*
 * Captures an element start, made of its prefix, qualified name, depth, element annotation and
 * whether it is empty, for replay or conversion into an Element node. save always marks the
 * template complete and clears the cache. generate builds the Element once, copying only the
 * prefix per the deep-copy flag while sharing the name and annotation, and returns the cached node
 * with reference() on later calls. The match methods check the element against a FilterTest or a
 * name id, and each also requires FilterModel.hasElement on the state.
 */
package com.drabenix.xquery.io.filter.template;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Element;
import com.drabenix.xquery.io.filter.FilterModel;
import com.drabenix.xquery.io.filter.FilterTest;
import com.drabenix.xquery.io.filter.Node;

public class ElementTemplate extends NodeTemplate
{
	private CharArrayReference m_prefix;
	private QName m_name;
	private ElementAnnotation m_typeAnnotation;
	private boolean m_isEmpty;

	public ElementTemplate(boolean deepCopy)
	{
		super(deepCopy);
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#output(com.drabenix.xquery.io.filter.CachedStorageState, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void output(CachedStorageState result, OutputSequence sequence, int relativeDepth) throws TLException
	{
		// No completeness flag is passed here; the empty flag from save is forwarded instead.
		sequence.storeElement(m_identifier, m_prefix, m_name, m_depth + relativeDepth, m_typeAnnotation, m_isEmpty);
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#generate()
	 */
	public final Node generate()
	{
		if (m_node == null)
			m_node = new Element(m_root, getNodeId(m_identifier), m_identifier, m_counter, m_prefix == null ? null : m_prefix.copy(m_isDeepCopy), m_name, m_depth, m_typeAnnotation, m_isEmpty);
		else
			m_node.reference();
		return m_node;
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#match(int, int)
	 */
	public final boolean match(int state, int nameId)
	{
		// nameId 0 is a wildcard; any other value must equal the element QName's unique id.
		return (nameId == 0 || nameId == m_name.getUniqueId()) && FilterModel.hasElement(state);
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#match(int, com.drabenix.xquery.io.filter.FilterTest)
	 */
	public boolean match(int state, FilterTest test)
	{
		return (test.accepts(m_name, m_typeAnnotation) && FilterModel.hasElement(state));
	}

	public final void save(Node root, int identifier, int counter, CharArrayReference prefix, QName name, int depth, ElementAnnotation typeAnnotation, boolean isEmpty)
	{
		super.save(root, identifier, counter, depth, true);
		m_node = null;
		m_prefix = prefix;
		m_name = name;
		m_typeAnnotation = typeAnnotation;
		m_isEmpty = isEmpty;
	}
}
