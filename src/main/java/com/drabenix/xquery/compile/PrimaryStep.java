/*
 * Adapts an arbitrary sequence expression to the Step interface, so that it can sit in a path's
 * step list. simplify may dissolve the step into the steps of a baseless path expression held
 * inside it. translate picks one of three plans: a direct read through the dependency for an
 * optimized merged path, the dependency itself for a lone context item, or an iteration over the
 * dependency that evaluates the sequence and gathers it into an AtomicSequence. Binding through
 * setBase is not supported.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.NOP;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.flow.AtomicSequence;
import com.drabenix.xquery.plan.physical.flow.CheckIteration;

import java.util.ArrayList;

public class PrimaryStep extends Step
{
   public PrimaryStep(int axis, Sequence sequence)
   { this(axis, sequence, null); }
   
   public PrimaryStep(int axis, Sequence sequence, ArrayList<Sequence> predicates)
   { 
      super(axis, predicates);
      
      assert sequence != null : "PrimaryStep(): sequence is null.";
      
      m_sequence = sequence;      
   }
   
   public PrimaryStep(PrimaryStep source)
      throws TLException
   {
      super(source);
      m_sequence = source.m_sequence.copy();
   }
   
   /**
    * Returns false only when the wrapped sequence is a combining expression that is an optimized
    * merged path; every other sequence counts as primary.
    */
   public boolean isPrimaryExpression() {
       // False for an optimized merged path.
       return (!(m_sequence.getClassId() == CombiningExpression.CLASS_ID &&
               ((CombiningExpression)m_sequence).isOptimizedMergedPath()));
   }
   
   /**
    * A primary step needs no resolution, so it returns itself.
    */
   public final Step resolve(StaticContext staticContext)
   {
      return this;
   }
   
   
   /**
    * Uses the item type of the wrapped sequence with occurrence -1. The fnDataApplied argument is
    * ignored.
    */
   public final SequenceType getSequenceType(boolean fnDataApplied)
   { return new SequenceType(m_sequence.getSequenceType(), -1); }
   
   public final Sequence extractBase()
   { return m_sequence; }
   
   /**
    * Always throws, so a primary step must not be bound through this overload.
    */
   public final void setBase
   (
      Queriable base, 
      SchemaIterator iterator,
      MetaNode contextNode,
      boolean strict,  
      SchemaDefinition schemaDefinition,
      Stack depends
   )
   { throw new UnsupportedOperationException(); }
    
   //Replaces this step by the steps of a path expression without a base.
   public final void simplify
   (
      StepList encodingStep
   )
      throws TLException
   { 
      m_sequence = m_sequence.simplify();
      // Only a path without fn:data applied and without a base of its own is spliced in. For
      // example, a step wrapping the relative path a/b is replaced in the enclosing list by the
      // steps a and b.
      if(m_sequence.getClassId() == PathExpression.CLASS_ID)
      {
         if(m_sequence.isFNDataApplied() == false)
         {
            PathExpression base;
            base = (PathExpression)m_sequence;
            if(base.getBase() == null)
            { encodingStep.replace(this, base.getSteps()); }
         }
      }
   }

   public final Provider translate
   (
      XQueryExpression cause, 
      ExecutionPlan plan, 
      int scopeID,
      Refinable dependency
   ) 
      throws TLException
   {
      Refinable result;
      //An optimized merged path is retrieved directly by the dependency.
      if (m_sequence.getClassId() == CombiningExpression.CLASS_ID && 
          ((CombiningExpression)m_sequence).isOptimizedMergedPath())
      {
         int type;
         // The type passed to direct comes from the sequence type when fn:data has been applied,
         // and is otherwise the fixed value 1.
         if(m_sequence.isFNDataApplied()) { type = m_sequence.getSequenceType().getBasicType(); }
         else { type = 1; }
         
         result =dependency.direct( m_sequence.getLexicalValue(), 
                                   5, 
                                   m_sequence.inputMode(false), 
                                   m_sequence.getMetaInfo(), 
                                   type);          
         plan.add(result);
      }
      else if(m_sequence.getCount() == 1
              && m_sequence.itemAt(0).getClassId() == 
              ContextItemExpression.CLASS_ID && !m_sequence.isFNDataApplied()) 
      {  result = dependency; }
      else
      {
         // General case: a CheckIteration over the dependency, ending at the endIteration NOP,
         // precedes the sequence's own plan. An AtomicSequence then joins the dependency, the
         // sequence's last provider and that end marker into the step's result.
         NOP endIteration;
         endIteration = new NOP();
   
         CheckIteration checkIteration;
         checkIteration = new CheckIteration(dependency, endIteration);
         plan.add(checkIteration);
         
         Provider lastDependency;
         lastDependency = m_sequence.translate(plan, dependency);
         
         result = new AtomicSequence(dependency, lastDependency, m_sequence.getSequenceType(), endIteration);
         plan.add(result);
      }
      return result;
   }
    
   /**
    * Every primary step reports the fixed node test 8.
    */
   public final int getNodeTest()
   { return 8; } 

   public Step copy()
      throws TLException
   { return new PrimaryStep(this); }
   
   public int getStepKind()
      { return STEP_ID; }

   public final void inline(MetaReferenceSet context)
      throws TLException
   {
      // The wrapped sequence is inlined before the superclass inlines its own state.
      m_sequence = m_sequence.inline(context);
      super.inline(context);
   }
   
   public final Sequence getPrimaryExpression()
   {
      return m_sequence;
   }
   
   /**
    * The wrapped expression. It is replaced by simplify and inline, and copied by the copy
    * constructor.
    */
   protected Sequence m_sequence;
   
   public static final int STEP_ID;
   
   static { STEP_ID = Expression.getUniqueClassId(); }
}
