/*
 * Wraps a traced expression and a label taken from the first two arguments of an argument list,
 * and forwards unordered marking, simplification, inlining and base setting to both. Translation
 * first turns the label into a saved single string. It then translates the traced expression and
 * adds a Trace step that reads both. The expression takes its sequence type from the traced
 * operand.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.Trace;
import com.drabenix.xquery.plan.physical.functions.Argument;

public class TraceExpression
extends Expression
{
	public static final int       CLASS = getUniqueClassId();
	protected Sequence m_traced,
					   m_label;
	
	
	public TraceExpression(ArgumentList alist)
	{
		// Argument 0 is the traced value and argument 1 the label; the meta info comes from the
		// traced value.
		super(alist.getOwner().getLexicalValue());
		
		m_traced = alist.argumentAt(0);
		m_label  = alist.argumentAt(1);
		
		setMetaInfo(m_traced.getMetaInfo());
	}
    
	
	private TraceExpression(TraceExpression src)
    throws TLException
	{
		super(src);
		
		m_traced = src.m_traced.copy();
        m_label  = src.m_label.copy();
	}
	
	
	public void setIsUnordered(boolean unordered)
	{
		super.setIsUnordered(unordered);
		
		m_traced.setIsUnordered(unordered);
		m_label.setIsUnordered(unordered);
	}
	
	
	public boolean is(int attribute)
	{
		// Attributes 8 and 13 are reported true whatever the operands are; every other attribute
		// defers to the traced value.
		if(attribute == 8 ||
		   attribute == 13)
			return true;
		else
			return m_traced.is(attribute);
	}
	
	
	public final Sequence simplify()
	throws TLException
	{
		m_traced = m_traced.simplify();
        m_label  = m_label.simplify();
        
		// The type is read after simplification, so it matches the simplified traced operand.
		setSequenceType(m_traced.getSequenceType());
		
		return this;
	}
	
	
	public final Provider translate(ExecutionPlan plan,
									Provider store)
	throws TLException
	{
		assert plan != null : "TraceExpression::translate(): executionPlan is null.";
		
		// The label is translated and saved before the traced operand, so its SaveAtomic step
		// comes ahead of the traced steps in the plan.
		Provider intermediate = m_label.translate(plan, store);
		
		// A label provider that is not both a singleton and exactly one item is coerced to one
		// string through an Argument step.
		if(!intermediate.isSingleton() || !intermediate.isExactlyOne())
			intermediate = (Provider)plan.add(new Argument(getLexicalValue(), m_label.getLexicalValue(), intermediate, ImmutableSequenceType.ONE_STRING, 1));
		
		SaveAtomic save = new SaveAtomic(intermediate);
	
		plan.add(save);
		
		intermediate = m_traced.translate(plan, store);
		
		return (Provider)plan.add(new Trace(getLexicalValue(), intermediate, save));
	}
	
	
	public Sequence copy()
	throws TLException
	{
		return new TraceExpression(this);
	}
	
	
	public Sequence inline(MetaReferenceSet bindings)
    throws TLException
	{
		m_label  = m_label.inline(bindings);
		m_traced = m_traced.inline(bindings);
		
		return this;
	}
	
	
	public void setBase(MetaReferenceSet out_references,
                        boolean allow_out_references,
                        SchemaDefinition schema,
                        Stack value_tree)
    throws TLException
	{
		m_label.setBase(out_references, allow_out_references, schema, value_tree);
        m_traced.setBase(out_references, allow_out_references, schema, value_tree);
	}
	
	
	public final int getClassId()
	{
		return CLASS;
	}
}
