/*
 * Stores a text node's lexical value and optional type annotation for replay or conversion into a
 * Text node. output always writes the lexical value. generate decides once per save whether the
 * node carries the lexical value or a typed value taken from the annotation, then returns that
 * cached node with reference() on later calls.
 */
package com.drabenix.xquery.io.filter.template;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.AbstractQualifiedType;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.Text;

public class TextTemplate extends NodeTemplate
{
	protected CharArrayReference m_value;
	protected TypeAnnotation m_textType;
	
	public TextTemplate(boolean deepCopy)
	{
		super(deepCopy);
	}
	
	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#output(com.drabenix.xquery.io.filter.CachedStorageState, com.drabenix.xml.io.OutputSequence, int)
	 */
	public void output(CachedStorageState result, OutputSequence sequence, int relativeDepth) throws TLException
	{
		sequence.storeText(m_identifier, m_value, m_depth + relativeDepth, m_isComplete);
	}
	
	/** 
	 * @see com.drabenix.xquery.io.filter.template.NodeTemplate#generate()
	 */
	public Node generate()
	{
		if (m_node == null)
		{
			// Default used when there is no schema type; it equals neither value tested below, so
			// that branch is only entered when m_textType is non-null.
			int basicType = 1;
			SchemaComponent type = (m_textType == null) ? null : m_textType.getSchemaType();
			if (type != null)
				basicType = type.getBasicType();
			// these basic types keep the typed value unless it is empty
			if (basicType == 46 || basicType == 44)
			{
				AbstractQualifiedType typedValue = (AbstractQualifiedType)m_textType.getTypedValue().copyValue(m_isDeepCopy);
				// An empty typed value falls back to the lexical text, so this branch never gives
				// the node an empty typed value in place of its text.
				if (typedValue.isEmpty())
					m_node = new Text(m_root, getNodeId(m_identifier), m_identifier, m_counter, m_value.copy(m_isDeepCopy), m_depth, m_textType, m_isComplete);
				else
					m_node = new Text(m_root, getNodeId(m_identifier), m_identifier, m_counter, typedValue, m_depth, m_textType, m_isComplete);
			}
			else
				m_node = new Text(m_root, getNodeId(m_identifier), m_identifier, m_counter, m_value.copy(m_isDeepCopy), m_depth, m_textType, m_isComplete);
		}
		else
			m_node.reference();
		return m_node;
	}

	public final void save(Node root, int identifier, int counter, CharArrayReference value, TypeAnnotation textType, int depth, boolean isComplete)
	{
		super.save(root, identifier, counter, depth, isComplete);
		m_node = null;
		m_value = value;
		m_textType = textType;
	}
}
