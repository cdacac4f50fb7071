/*
 * Turns a sequence into a single boolean at plan time. The static type is fixed to one boolean at
 * construction, while setBase, tell, containsPositionTest and every is() query except property 7
 * pass through to the inner sequence. inline and simplify replace the inner sequence with its own
 * result but always return this wrapper. translate translates the inner sequence first, then adds
 * an EBV provider fed by it and its static type to the plan.
 */
package com.drabenix.xquery.compile.optimized;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Wraps a sequence to compute its effective boolean value.
 * 
 * @see com.drabenix.xquery.plan.physical.EBV
 */
public final class EBVExpression extends Expression {
    public final static int CLASS_ID = getUniqueClassId();
            
    /**
     * Not final, because inline and simplify overwrite it with the inner sequence's rewritten
     * form.
     */
    private Sequence m_sequence;
    
    public EBVExpression(Sequence sequence) {
        super(sequence.getLexicalValue());
        m_sequence = sequence;
        setSequenceType(ImmutableSequenceType.ONE_BOOLEAN);
    }
    
    public EBVExpression(EBVExpression other) 
    throws TLException {
        super(other);
        // The inner sequence is copied too, so a later inline or simplify on the copy does not
        // rewrite the original's inner sequence.
        m_sequence = other.m_sequence.copy();
    }

    public int getClassId() {
    	return CLASS_ID;
    }
    
    public void setBase(MetaReferenceSet references, boolean depDoc, SchemaDefinition context,
            Stack baseStack) throws TLException {
        m_sequence.setBase(references, depDoc, context, baseStack);
    }
    
    /**
     * Inlining inlines the inner sequence and keeps this wrapper, so the EBV step stays in the
     * result.
     */
    public Sequence inline(MetaReferenceSet references) throws TLException {
        m_sequence = m_sequence.inline(references);
        return this;
    }
    
    public Sequence simplify() throws TLException {
        m_sequence = m_sequence.simplify();
        // The wrapper is returned even if the inner sequence simplified to a literal, so the
        // boolean conversion is never dropped here.
        return this;
    }

    public Provider translate(ExecutionPlan plan, Provider context) throws TLException {
        // The inner sequence is translated first so its providers sit in the plan before the EBV
        // that reads from them.
        Provider sequenceProvider = m_sequence.translate(plan, context);
        EBV ebv = new EBV(getLexicalValue(),
                sequenceProvider,
                m_sequence.getSequenceType(),
                true,
                isNov2003());
        plan.add(ebv);
        return ebv;
    }

    public Sequence copy() throws TLException {
        return new EBVExpression(this);
    }

	public boolean containsPositionTest()
	{
        return m_sequence.containsPositionTest();
    }
	
    public boolean is(int property) {
    	switch (property) {
    	case 7:
    		// Property 7 is reported false for this wrapper whatever the inner sequence says;
    		// every other property comes from the inner sequence.
    		return false;
    	default:
    		return m_sequence.is(property);
    	}
    }
    
    public void tell(int event) {
        m_sequence.tell(event);
    }
}
