package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

/**
 * Fields hold a XQuery name (QName), a depth count, a node type field,
 * a data type, a handle and a parent.
 */
public class AbstractMetaNode implements MetaNode 
{
	protected MetaNode m_parent;
	
	protected QName m_name;
	protected int m_nodeType;
	protected int m_depth;
	private int m_handle;
	private int m_dataType;
	
	/**
	 * Creates a complex document node (type 9) with any name, depth -1
	 * and handle 0. Package-private so that only this package can use it.
	 */
	AbstractMetaNode()
    {
        // Pseudo-root settings: it matches any name, sits above depth 0, uses node type 9
        // (document) and handle 0, and is always complex.
        this.m_name = SchemaDefinition.ANY;
		this.m_depth = -1;
		this.m_nodeType = 9;
        this.m_dataType = 1;
		this.m_handle = 0;
		this.m_parent = null;
		this.m_complex = true;
    }

    public AbstractMetaNode(QName name, int depth, int nodeType, int dataType)
	{
		this.m_name = name;
		this.m_depth = depth;
		this.m_nodeType = nodeType;
		this.m_dataType = dataType;
		// A handle of -1 marks the node as not yet placed in a schema; AbstractSchemaDefinition
		// assigns real handles.
		this.m_handle = -1;
		this.m_parent = null;
	}
	
	private boolean m_complex;

	public boolean isComplex()
	{
		return m_complex;
	}

	public void setComplex(boolean complex)
	{
		m_complex = complex;
	}

	public final QName getName()
	{
		return this.m_name;
	}
	
	public final int getDepth()
	{
		return this.m_depth;
	}
	
	public final int getNodeType()
	{
		return this.m_nodeType;
	}
	
	public final int getDataType()
    {
        return this.m_dataType;
    }
    
    public final CharArrayReference getContentType()
	{
		return null;
	}
	
	public final int getHandle()
	{
		return this.m_handle;
	}
	
	public final void setHandle( int newHandle )
	{
		this.m_handle = newHandle;
	}
	
	public final MetaNode getParent()
	{
		return this.m_parent;
	}
	
	/**
	 * Callers must pass a non-null parent when this node is an element, because node type 1 marks
	 * that parent as complex.
	 */
	public final void setParent( MetaNode node )
	{
		this.m_parent = node;
		// An element child makes its parent complex.
        if(this.m_nodeType == 1)
            node.setComplex(true);
	}
	
	public void childNotification( int count, MetaNode parent )
	{
	}
		
	public void attributeNotification( int count, MetaNode parent )
	{
	}

	public String toString()
	{
		// Produces text such as "(3)name at 2": the handle, then the name, then the depth.
		return "(" + this.m_handle + ")" + this.m_name.toString() + " at " + this.m_depth;
	}


}
