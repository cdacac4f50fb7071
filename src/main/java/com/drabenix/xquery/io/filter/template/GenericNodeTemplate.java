/*
 * Wraps a Node that already exists rather than raw field values, so output, generate and matching
 * all work on that node. save(Node) is the only setter it adds, and it must run before any other
 * call because each of its methods dereferences m_node. generate returns the wrapped node after
 * reference() and never builds a new one. output hands off to the node's own store method.
 */
package com.drabenix.xquery.io.filter.template;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.filter.Attribute;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Element;
import com.drabenix.xquery.io.filter.FilterModel;
import com.drabenix.xquery.io.filter.FilterTest;
import com.drabenix.xquery.io.filter.Node;

public class GenericNodeTemplate extends NodeTemplate
{
	public GenericNodeTemplate(boolean deepCopy)
	{
		super(deepCopy);
	}
	
	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#output(com.drabenix.xquery.io.filter.CachedStorageState, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void output(CachedStorageState result, OutputSequence sequence, int relativeDepth) throws TLException
	{
		m_node.store(result, sequence, relativeDepth);
	}

	public void save(Node node)
	{
		// Only the node is replaced; the root, identifier and depth fields stay as they were, and
		// the inherited save that sets them would reset m_node to null.
		m_node = node;
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#generate()
	 */
	public Node generate()
	{
		m_node.reference();
		return m_node;
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#match(int, com.drabenix.xquery.io.filter.FilterTest)
	 */
	public boolean match(int state, FilterTest test)
	{
		// Only element and attribute nodes can pass a FilterTest; any other node type leaves this
		// false.
		boolean match = false;
		switch (m_node.getNodeType())
		{
			case 1: // element
				Element element = (Element)m_node;
				match = (test.accepts(element.getQName(), element.getTypeAnnotation()) && FilterModel.hasElement(state));
				break;
			case 2: // attribute
				Attribute attribute = (Attribute)m_node;
				match = (test.accepts(attribute.getQName(), attribute.getTypeAnnotation()) && FilterModel.hasAttribute(state));
				break;
		}
		return match;
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#match(int, int)
	 */
	public boolean match(int state, int nameId)
	{
		// Document nodes match only the wildcard nameId 0, elements and attributes match 0 or
		// their QName's unique id, and other types yield false.
		boolean match = false;
		switch (m_node.getNodeType())
		{
			case 9: // document
				match = (nameId == 0 && FilterModel.hasDocument(state));
				break;
			case 1: // element
				match = (nameId == 0 || nameId == ((Element)m_node).getQName().getUniqueId()) && FilterModel.hasElement(state);
				break;
			case 2: // attribute
				match = (nameId == 0 || nameId == ((Attribute)m_node).getQName().getUniqueId()) && FilterModel.hasAttribute(state);
				break;
		}
		return match;
	}
}
