/*
 * Abstract base for constructed nodes whose name comes from a separate expression held beside the
 * value expression. Compiler passes also walk the name: copy deep-copies it, and setIsUnordered,
 * inlineConcreteNode, simplify and setBase apply to it as well. isDynamic treats a missing or
 * non-static name as dynamic. Once the name is a static literal, normalizeNameAsQName turns it
 * into an xs:QName literal, which getPrefix, getQName and getKnownPrefix read directly.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;

public abstract class NamedNode extends NodeExpression
{
	/**
	 * Name expression. It is null when the constructor had no name; the node then counts as
	 * dynamic, and checkNameAsPartOfSameNode returns false.
	 */
	private Sequence m_name;

	/**
	 * Called by simplify once the node is known to yield items. NamedNode.simplify always passes
	 * null here.
	 */
	protected abstract void setSequenceType(TypedValue typedValue) throws TLException;
	
	public NamedNode(XQueryExpression queryExpr, Sequence name, Sequence value)
	{
		super(queryExpr, value);
		m_name = name;
	}

	protected NamedNode(NamedNode rhs) throws TLException
	{
		super(rhs);
		
		m_name = (rhs.m_name != null ? rhs.m_name.copy() : null);
	}
	
	public void setIsUnordered(boolean isUnordered)
	{
		super.setIsUnordered(isUnordered);
		
		if (m_name != null)
		{
			m_name.setIsUnordered(isUnordered);
		}
	}
	
	/**
	 * Only edit kinds 8 and 13 are answered, true when either the node or its name reports them.
	 * Every other kind yields false, whatever the superclass would say.
	 */
	public boolean is(int editType)
	{
		boolean result = false;
		
		switch (editType)
		{
			case 8:
			case 13:
				result = (super.is(editType) || (m_name != null ? m_name.is(editType) : false));
				break;
			default:
				break;
		}
		
		return(result);
	}
	
	public void inlineConcreteNode(MetaReferenceSet refRoot) throws TLException
	{
		// The name is inlined before the rest of the node, and a null name stays null.
		m_name = (m_name != null ? m_name.inline(refRoot) : null);
		super.inlineConcreteNode(refRoot);
	}

	public boolean isDynamic()
	{
		boolean isDynamic = super.isDynamic();
		
		isDynamic = isDynamic || (m_name == null) || !m_name.isStatic(); 
		
		return isDynamic;
	}
	
	
	/**
	 * Nodes count as the same only when the superclass agrees and both have equal static names.
	 */
	public boolean isPartOfSameNode(NodeExpression node2)
	{
		boolean same = super.isPartOfSameNode(node2);
		
		if(same)
		{
			same = checkNameAsPartOfSameNode(node2);
		}
		
		return same;
	}

	/**
	 * Checks whether the name is a static xs:QName, so that its prefix is known.
	 * @return true if we know the prefix always
	 */
	public boolean hasKnownPrefix()
	{
		return getName().isStatic() && getName().getSequenceType().matchesItemType(
			BaseAtomicType.XS_QNAME, false);
	}
	
	/**
	 * Get a known prefix.  This must be called conditional on hasKnownPrefix() returning true.
	 * @return a known prefix
	 */
	public CharArrayReference getKnownPrefix()
	{
		// Reads the literal directly, so the static name must be a LiteralExpression holding an
		// XSQName.
		assert hasKnownPrefix():"Shouldn't be called unless we've first checked prefix is static and an xs:QName.";
		
		return ((XSQName) ((LiteralExpression) getName()).getValue()).getPrefix();
	}
	
	public final Sequence setName(Sequence name)
	{
		m_name = name;
		return m_name;
	}

	public final Sequence getName()
	{
		return(m_name);
	}

    /**
     * Simplifies the name and applies fn:data to it. An invalid constructor argument is reported
     * when the name's type is empty or a node. The node survives only if the name or the value has
     * a non-zero count; otherwise EMPTY replaces it.
     */
    public Sequence simplify() throws TLException
	{
		StaticContext context = StaticContext.getInstance();
    
		Sequence value = getValue();
            
		TypedValue type = null;
            
        if (m_name != null)
        {
    	    m_name = m_name.simplify();
    
    	    m_name.callFnData();
    	    
    	    SequenceType nameType = m_name.getSequenceType();
    	    
    	    if (nameType.isEmpty() || nameType.isNode())
    	    {
     			context.error(TypeException.invalidConstructorArgument(getLexicalValue().toString()));
    	    }
    	    
    	    m_name.setIsUnordered( m_isUnordered );
        }
 	 	
 	 	if (value != null)
 	 	{
 	 		value = value.simplify();
 	    
 	    	value.setIsUnordered( m_isUnordered );
 	 	}
 	    
 	    if ((m_name != null && m_name.getCount() != 0) || 
			(value != null && value.getCount() != 0))
        {
		    setSequenceType(type);
		    setValue(value);
            
            return(this);
        }

		return(EMPTY);
    }

	public void setBase(MetaReferenceSet context, boolean runtimeContext, SchemaDefinition schemaSource,
		Stack handles) throws TLException
	{
		// The context gains one reference for this node. The name and value are based with
		// runtimeContext set to true, whatever the caller passed.
		if (context != null)
		{
			context.incrementRefs();
		}
		
		if (m_name != null)
		{
			m_name.setBase(context, true, schemaSource, handles);
		}
		
		Sequence value = getValue();
		if (value != null)
		{
			value.setBase(context, true, schemaSource, handles);
		}
	}

	/**
	 * Check whether both names are static and equal.
	 * @param node2 the node to compare with
	 */
	protected boolean checkNameAsPartOfSameNode(NodeExpression node2) {
		// node2 is cast to NamedNode, so callers must pass one. A name that is absent or not
		// static on either side gives false.
		boolean same = false;
		
		NamedNode node = (NamedNode) node2;
		
		if(m_name != null && m_name.isStatic()
			&& node.m_name != null && node.m_name.isStatic())
		{
			same = ((LiteralExpression)m_name).getValue().equals(
				((LiteralExpression)node.m_name).getValue());
		}
		
		return same;
	}

	/**
	 * Converts a static name to an xs:QName literal.
	 */
	protected final void normalizeNameAsQName() throws TLException
	{
		// Only a non-empty static name whose basic type is not 46 is converted. Type 4, or a
		// subtype of 48, is cast to an xs:QName literal that keeps the lexical value. Any other
		// type is reported as an illegal cast to the type named at index 46.
		if (m_name != null && m_name.getCount() > 0
   	       	&& m_name.isStatic() && m_name.getBasicType() != 46)
		{
			StaticContext context = StaticContext.getInstance();
      	 	int type = m_name.getBasicType();
            if (type != 4
				&& !AnalysisTools.subClassOf(type, 48, context))
			{
				context.error(TypeException.illegalCast(
            	 	m_name.getLexicalValue().toString(),
            	 	DataTypes.NAMES[46].toString(),
            	 	getLexicalValue().toString()));
			}
			else
			{
				XSQName qName = new XSQName();
				qName.castFrom(context, ((LiteralExpression)m_name).getValue(), true);
				m_name = new LiteralExpression(m_name.getLexicalValue(), qName, BaseAtomicType.XS_QNAME);
			}
		}
   	}

	protected final CharArrayReference getPrefix()
	{
		// Requires a static name held as a LiteralExpression of XSQName, as normalizeNameAsQName
		// leaves it.
		assert m_name.isStatic() : "NamedNode::getPrefix(): node name is not static.";
		
		return ((XSQName) ((LiteralExpression) m_name).getValue()).getPrefix();
	}

	protected final QName getQName()
	{
		assert m_name.isStatic() : "NamedNode::getQName(): node name is not static.";
		
		// The QName is taken from the XSQName using the static context's name table.
		return ((XSQName) ((LiteralExpression) m_name).getValue()).getName(
			StaticContext.getInstance().getNameTable());
	} 
	
}
