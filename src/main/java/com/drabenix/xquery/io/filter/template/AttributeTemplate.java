/*
 * Captures one attribute's prefix, name, lexical value, depth and type annotation so it can be
 * replayed into an output sequence or turned into an Attribute node on demand. save stores the
 * references as given and drops any cached node. generate builds the node once, copying prefix and
 * value per the deep-copy flag, and until the next save returns that same node after calling
 * reference(). The two match methods test the attribute by FilterTest or by name id, and each also
 * requires FilterModel.hasAttribute on the state.
 */
package com.drabenix.xquery.io.filter.template;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.AbstractQualifiedType;
import com.drabenix.xquery.io.filter.Attribute;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.FilterModel;
import com.drabenix.xquery.io.filter.FilterTest;
import com.drabenix.xquery.io.filter.Node;

public class AttributeTemplate extends NodeTemplate
{
	private CharArrayReference m_prefix;
	private QName m_name;
	private CharArrayReference m_value;
	private TypeAnnotation m_typeAnnotation;

	public AttributeTemplate(boolean deepCopy)
	{
		super(deepCopy);
	}
	
	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#output(com.drabenix.xquery.io.filter.CachedStorageState, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void output(CachedStorageState result, OutputSequence sequence, int relativeDepth) throws TLException
	{
		// The depth is the saved depth shifted by relativeDepth, so an attribute saved at depth 2
		// and replayed with relativeDepth 3 is written at depth 5.
		sequence.storeAttribute(m_identifier, m_prefix, m_name, m_value, m_depth + relativeDepth, m_typeAnnotation, null, m_isComplete);
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#generate()
	 */
	public final Node generate()
	{
		if (m_node == null)
		{
			// Default basic type when there is no annotation; it equals neither value tested
			// below, so the typed-value branch is only reached with a non-null m_typeAnnotation.
			int type = 2;
			if (m_typeAnnotation != null)
				type = m_typeAnnotation.getBasicType();
			// these basic types keep the annotation's typed value instead of the lexical value
			if (type == 46 || type == 44)
				m_node = new Attribute(m_root, getNodeId(m_identifier), m_identifier, m_counter, m_prefix == null ? null : m_prefix.copy(m_isDeepCopy), m_name, (AbstractQualifiedType)m_typeAnnotation.getTypedValue().copyValue(m_isDeepCopy), m_depth, m_typeAnnotation, m_isComplete);
			else
				m_node = new Attribute(m_root, getNodeId(m_identifier), m_identifier, m_counter, m_prefix == null ? null : m_prefix.copy(m_isDeepCopy), m_name, m_value.copy(m_isDeepCopy), m_depth, m_typeAnnotation, m_isComplete);
		}
		else
			m_node.reference();
		return m_node;
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#match(int, com.drabenix.xquery.io.filter.FilterTest)
	 */
	public boolean match(int state, FilterTest test)
	{
		return (test.accepts(m_name, m_typeAnnotation) && FilterModel.hasAttribute(state));
	}

	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#match(int, int)
	 */
	public final boolean match(int state, int nameId)
	{
		// A nameId of 0 matches any attribute name, and any other value must equal the QName's
		// unique id; for example, nameId 0 with an attribute-capable state is true whatever m_name
		// is.
		return (nameId == 0 || nameId == m_name.getUniqueId()) && FilterModel.hasAttribute(state);
	}

	public final void save(Node root, int identifier, int counter, CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation typeAnnotation, boolean isComplete)
	{
		super.save(root, identifier, counter, depth, isComplete);
		m_node = null;
		// References are stored as given; copies are made only in generate, while output reads
		// these fields directly.
		m_prefix = prefix;
		m_name = name;
		m_value = value;
		m_typeAnnotation = typeAnnotation;
	}
}
