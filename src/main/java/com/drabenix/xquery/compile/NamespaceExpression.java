/*
 * Models a computed namespace node constructor placed inside an element constructor. simplify
 * normalises the name: a static xmlns-prefixed name becomes its local part as a string, and the
 * name xml is logged as a static error. normalize hands the node to its enclosing element, and
 * logs an error when there is none. store writes the static name's local part as the namespace
 * prefix. translate adds a StoreNamespace operator built from providers for the prefix and the
 * value.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NamespaceContext;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreNamespace;

public class NamespaceExpression extends NamedNode
{	
	/**
	 * Enclosing element, set once by setParentElement or imprint. Both assert that it was still
	 * null.
	 */
	ElementExpression m_parent;
		
	/**
	 * Compared with the static name in simplify; binding the prefix xml is logged as a static
	 * error.
	 */
	private static final String XMLNS_XML = "xml";

	public NamespaceExpression(
		XQueryExpression queryExpr, 
		Sequence name, 
		Sequence value) 
	{
		super(queryExpr, name, value);
	}

	private NamespaceExpression(NamespaceExpression rhs) throws TLException
	{
		super(rhs);
	}

	public final int getNodeType()
	{
		return(13);
	}

	/**
	 * The node's type is an Attribute item of xs:string with occurrence -4. A null typed value
	 * leaves the item's name null.
	 */
	protected void setSequenceType(TypedValue typedValue) throws TLException
	{
		QName name = (typedValue == null ? null :
			StaticContext.getInstance().resolve((XSQName)typedValue, true));
		BaseAtomicType type = BaseAtomicType.XS_STRING;
		setSequenceType(new SequenceType(new Attribute(name, type), -4));
	}

	public boolean isContent()
	{
		return(false);
	}

	public void store(OutputSequence output, int depth, NodeExpression baseNode) throws TLException
	{
		assert !isDynamic() : "NamespaceExpression::store(): node is dynamic.";
		
		// The local part of the static name holds the namespace prefix. An empty local part is
		// stored as a null prefix.
		CharArrayReference nsPrefix = getQName().getLocalName();
		
		if (nsPrefix != null && nsPrefix.length() == 0)
		{
			nsPrefix = null;
		}

		output.storeNamespace(1, nsPrefix, getLiteralValue(), depth, null, true);
	}

	public Sequence copy() throws TLException
	{
		return new NamespaceExpression(this);
	}

	public final void setParentElement(ElementExpression element)
	{
		assert m_parent == null : "NamespaceExpression::setParentElement: parent is not null.";
		
		m_parent = element;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.compile.NamedNode#simplify()
	 */
	public Sequence simplify() throws TLException
	{
		StaticContext context = StaticContext.getInstance();
		
		Sequence value = getValue();
		Sequence name = getName();
		
		if (name != null)
		{
			name = name.simplify();
			setName(name);
			SequenceType nameType = name.getSequenceType();
        
			if (nameType.getItemType().isNode())
			{
				context.error(TypeException.invalidConstructorArgument(getLexicalValue().toString()));
			}
        
			if (name.isStatic())
			{
				assert name instanceof LiteralExpression : "AttributeExpression::simplify(): m_name is not LiteralExpression";
				XSQName qname = (XSQName) ((LiteralExpression)name).getValue();
            
				CharArrayReference prefix = qname.getPrefix();
            
				// For example, a static name xmlns:p is replaced by the string literal p.
				if (prefix != null && prefix.equals(NamespaceContext.XMLNS))
				{
					setName((new LiteralExpression(new XSString(qname.getLocalName()))).simplify());
				}
            
				if (qname.equals(XMLNS_XML))
				{
					logStaticError(StaticException.cannotMapXml());
				}
			}
		}
        
 	 	if (value != null)
 	 	{
 	 		value = value.simplify();
 	 	}
 	    
 	    // When neither the name nor the value yields items, the constructor becomes EMPTY.
 	    if ((name != null && name.getCount() != 0) || 
			(value != null && value.getCount() != 0))
        {
		    setValue(value);
		    if (value != null)
			{
				value.callFnData();
			}
		    
		    return(this);
        }

		return(EMPTY);
    }
	
	public Sequence getNamespaces()
	{
		return this;
	}

	/**
	 * Expects getName to be a LiteralExpression, as it is after simplify for a static name. An
	 * empty name literal yields a null prefix provider. The operator is added to the plan, and
	 * null is returned, so the caller receives no provider.
	 */
	public final Provider translate(ExecutionPlan ip, Provider source)
		throws TLException
	{
		Provider prefix;
		Provider reference;
		
		LiteralExpression name = (LiteralExpression)getName();
		
		prefix = (name.getValue().getLength() == 0 ? null : name.translate(ip, source));
		
		reference = getValue().translate(ip, source);
				
		ip.add(new StoreNamespace(getLexicalValue(), prefix, reference));
		
		return(null);
	}

	/* 
	 * @see com.drabenix.xquery.compile.NodeExpression#imprint(com.drabenix.xquery.compile.ElementExpression)
	 */
	public ElementExpression imprint(ElementExpression parent)
	{
		// A null parent leaves the current parent unchanged; the argument is returned as passed.
		if (parent != null)
		{
			assert m_parent == null : "NamespaceExpression::imprint: parent is not null.";
			
			m_parent = parent;
		}
		
		return(parent);
	}

	/* 
	 * @see com.drabenix.xquery.compile.NodeExpression#normalize(com.drabenix.xquery.compile.ElementExpression)
	 */
	public boolean normalize(ElementExpression envelopingElement) throws TLException
	{
		// Always returns true. Without an enclosing element constructor, a static error is logged
		// instead of registering this node.
		if (envelopingElement == null)
		{
			 logStaticError(StaticException.enclosingExprNotElemConst(getLexicalValue().toString()));
		}
		else
		{
			envelopingElement.addNamespaceExpression(this);
		}
		
		return(true);
	}
}
