/*
 * Holds the state shared by path steps: an axis code, an optional predicate list, a meta reference
 * set and the source text. It declares the operations each kind of step implements for typing,
 * base binding, simplification and translation into plan providers. Steps without an explicit axis
 * start at code 3. The predicate list may be null, which the predicate helpers here check for.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Step 
    {
    public Step()
        {
        // Axis 3 with no predicate list.
        this(3, null);
        }

    public Step(ArrayList<Sequence> predicates)
        {
        this(3, predicates);
        }

    protected Step(int axis, List<Sequence> predicates)
        {
        m_axis = axis;
        m_predicates = predicates;
        }
    
    /**
     * Predicates are copied one by one through copy(), while the axis, lexical value and reference
     * set are carried over as the same objects.
     */
    protected Step(Step step) throws TLException
        {
        m_axis = step.m_axis;
        m_lexicalValue = step.m_lexicalValue;
        m_metaReferenceSet = step.m_metaReferenceSet;
        
        if (step.m_predicates != null)
            {
            m_predicates = new ArrayList<>(step.m_predicates.size());
            for (Iterator itr = step.m_predicates.iterator(); itr.hasNext(); )
                {
                Sequence sequence = (Sequence)itr.next();
                m_predicates.add(sequence.copy());
                }
            }
        }
    
    /**
     * Requires setLexicalValue to have been called.
     */
    public String toString()
        {
        return m_lexicalValue.toString();
        }
    
    public boolean isPrimaryExpression()
        {
        return false;
        }
    
    //
    // Simple getters and setters.
    //
    public final int getAxis()
        {
        return m_axis;
        }
    
    public final void setAxis(int axis)
        {
        m_axis = axis;
        }
    
    public void setPredicates(List<Sequence> predicates)
        {
        m_predicates = predicates;
        }
    
    public final List<Sequence> getPredicates()
        {
        return m_predicates;
        }
     
    public void setReferenceSet(MetaReferenceSet metaReferenceSet)
        {
        m_metaReferenceSet = metaReferenceSet;
        }
    
    public MetaReferenceSet getReferenceSet()
        {
        return m_metaReferenceSet;
        }

    public Step resolve(StaticContext staticContext) throws TLException
        {
        return this;
        }
    
    public abstract SequenceType getSequenceType(boolean fnDataIgnores);

    public final XQueryExpression getLexicalValue()
        {
        return m_lexicalValue; 
        }

    public final void setLexicalValue(XQueryExpression lexicalValue)
        {
        m_lexicalValue = lexicalValue;
        }
    
    public final boolean containsPositionTest()
        {
        // A predicate counts as a position test when its item type matches the numeric type, as in
        // a step like item[2], or when it contains one itself; the scan stops at the first hit.
        boolean containsPositionTest = false;
        if (m_predicates != null)
            {
            for (Iterator itr = m_predicates.iterator(); !containsPositionTest && itr.hasNext();)
                {
                Sequence sequence = (Sequence)itr.next();
                containsPositionTest = sequence.getSequenceType().getItemType().matches(BaseAtomicType.FS_NUMERIC, true) || sequence.containsPositionTest();
                }
            }
        return containsPositionTest;    
        }
    
    public final boolean isReverseAxis()
        {
        // Axis codes 6, 0 and 1 are the ones treated as reverse.
        return m_axis == 6 || m_axis == 0 || m_axis == 1;
        }
    
    public Boolean isSubsumedBy(Step step)
        {
        // The base class returns null rather than true or false.
        return null;
        }
    
    public final void subsume(Step step) 
        {
        // Appends the other step's predicate objects to this list without copying them; this
        // step's list must exist whenever the other has predicates.
        if (step.m_predicates != null)
            {
            m_predicates.addAll(step.m_predicates);
            }
        }
    
    public abstract int getNodeTest();

    public abstract Sequence extractBase();
    
    public abstract void setBase(Queriable queriable, SchemaIterator context, MetaNode metaNode, boolean axisAllowed, SchemaDefinition schemaDefinition, Stack baseStack) throws TLException;
    
    public abstract Step copy() throws TLException;

    public abstract void simplify(StepList stepList) throws TLException;
    
    public abstract Provider translate(XQueryExpression lexicalForm, ExecutionPlan executionPlan, int mode, Refinable refinable) throws TLException;
    
    public boolean forcesGeneration(Step nextStep)
        {
        return false;
        }

    public abstract int getStepKind();
            
    public void inline(MetaReferenceSet base) throws TLException
        {
        // Each predicate is inlined against this step's own m_metaReferenceSet rather than the
        // base argument, and is replaced in place.
        if (m_predicates != null)
            {
            int count = m_predicates.size();
            for (int i = 0; i < count; i++)
                {
                m_predicates.set(i, m_predicates.get(i).inline(m_metaReferenceSet));
                }
            }
        }
    
    /**
     * Axis code, 3 unless a constructor or setAxis says otherwise.
     */
    protected int m_axis;
    /**
     * Null when the step was built without predicates.
     */
    protected List<Sequence> m_predicates;
    protected MetaReferenceSet m_metaReferenceSet;
    protected XQueryExpression m_lexicalValue;
    
    }
