/*
 * Compiles a quantified expression: a variable is bound to each item of a sequence, and a
 * satisfies test is evaluated for each item. setBase binds the bound sequence, then registers the
 * variable in the static context while the test is bound, and removes it afterwards. translate
 * builds an iteration over the bound sequence whose per-item test result, converted to an
 * effective boolean value when needed, feeds a Quantifier. setSatisfies must be called before
 * copy, setBase, simplify or translate. setBase must run before copy and translate, because both
 * use the variable it creates.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Quantifier;
import com.drabenix.xquery.plan.physical.Treat;
import com.drabenix.xquery.plan.physical.flow.CheckIteration;
import com.drabenix.xquery.plan.physical.sequence.Single2Sequence;

public final class QuantifiedExpression extends Expression
{
   public QuantifiedExpression(boolean isSome, QName variableName, Sequence boundSequence)
   {
      super();
      
      assert variableName != null : "QuantifiedExpression(): variableName is null.";
      assert boundSequence != null : "QuantifiedExpression(): boundSequence is null.";
 
      m_isSome = isSome;
      
      m_variableName = variableName;
       
      m_boundSequence = boundSequence;
   }
 
   /**
    * Shorthand for the constructor with isSome set to true.
    */
   public QuantifiedExpression(QName variableName, Sequence boundSequence)
   { this(true, variableName, boundSequence); }
   
   /** Duplicate constructor */
   protected QuantifiedExpression(QuantifiedExpression quantifiedExpression)
      throws TLException
   {
      super(quantifiedExpression);
      assert quantifiedExpression != null : "QuantifiedExpression(): quantifiedExpression is null.";
      assert quantifiedExpression.m_satisfies != null : "QuantifiedExpression(): m_satisfies is not present.";
      
      m_isSome = quantifiedExpression.m_isSome;
      m_variableName = quantifiedExpression.m_variableName;
       
      m_boundSequence = quantifiedExpression.m_boundSequence.copy();
      m_explicitType = quantifiedExpression.m_explicitType;
      
      // The source's variable is switched to the copied bound sequence before satisfies is copied.
      // The source variable still carries that replacement while the test is being copied.
      m_boundVariable = quantifiedExpression.m_boundVariable.replaceWith(m_boundSequence);
      m_satisfies = quantifiedExpression.m_satisfies.copy();
      //Restores the variable to original state.
       quantifiedExpression.m_boundVariable.replaceWith(null);
 
   }
   
   public final Sequence inline(MetaReferenceSet context)
      throws TLException
   {
      Sequence result;
      result = m_boundSequence.inline(context);
      // The variable is rebound only when inlining produced a new bound-sequence object; otherwise
      // the existing variable is kept.
      if(result != m_boundSequence)
      { 
         m_boundSequence = result;
         m_boundVariable = m_boundVariable.replaceWith(m_boundSequence); 
      }

      m_satisfies = m_satisfies.inline(context);

      return this;
   }
   
   public final Sequence copy()
      throws TLException
   { return new QuantifiedExpression(this); }
   
   public final void setBase
   (
      MetaReferenceSet base, 
      boolean strict,  
      SchemaDefinition schemaDefinition,
      Stack depends
   )
      throws TLException
   {
      StaticContext context;
      context = StaticContext.getInstance();

      if(m_explicitType != null)
      { m_explicitType.resolve(); }

      //Stack depth before the bound sequence is set; pruned back to it when strict.
      int depthLevel;
      // Records the stack depth before binding starts. Dependencies that the bound sequence and
      // the test push above this depth are pruned afterwards, but only when strict is set.
      depthLevel = depends.getSize();
      
      // Both the bound sequence and the test are bound non-strictly, whatever strict was passed
      // in.
      m_boundSequence.setBase(base, false, schemaDefinition, depends);
      // The variable is created on the first setBase and reused on later calls.
      if(m_boundVariable == null) 
      {  m_boundVariable = new InternalVariable(m_variableName, m_boundSequence, true); }

      // The binding is visible only while the satisfies test is bound, and is removed before
      // returning.
      context.setBinding(m_boundVariable);
      m_satisfies.setBase(base, false, schemaDefinition, depends);
      
      if(strict) 
      { MetaReferenceSet.prune(depthLevel, depends); }
      
      context.removeBinding(m_variableName);
   }
   
   public final Sequence simplify()
      throws TLException
   {
      // The result type is always exactly one boolean, set before any operand is simplified.
      setSequenceType(ImmutableSequenceType.ONE_BOOLEAN);
      m_boundSequence = m_boundSequence.simplify();
      m_satisfies = m_satisfies.simplify();

      SequenceType type;
      type = m_boundSequence.getSequenceType();
      // The explicit type is compared with a single item of the bound type, because it declares
      // the type of the variable, which holds one item at a time.
      type = type.makeSingular();
      
      if(m_explicitType != null)
      {
         if(type.matches(m_explicitType) == false)
         {
            // A mismatch is logged as a static error, and simplification continues.
            logStaticError
            (StaticException.quantifiedTypeMismatch(
               m_explicitType.toString(), 
               type.toString(), 
               m_boundSequence.getLexicalValue().toString(), 
               this.getLexicalValue().toString()));
         }
      }
      
      Sequence result;
      // A constant test decides only over a bound sequence that is never empty.
      if(m_satisfies.isStatic() && !m_boundSequence.getSequenceType().isOptional())
      { result = m_satisfies.effectiveBooleanValue(); }
      else
      { result = this; }
      
      return result;
   }
   
   public final Provider translate
   (
      ExecutionPlan plan,
      Provider dependency
   ) 
      throws TLException
   {
      assert plan != null;
      
      Provider boundEnd;
      boundEnd = m_boundSequence.translate(plan, dependency);
      
      // A singleton bound provider is wrapped as a sequence, so the iteration and the Quantifier
      // work over a sequence.
      if(boundEnd.isSingleton())
      {
         boundEnd = new Single2Sequence(boundEnd);
         plan.add(boundEnd);
      }
      // Checks the bound sequence against the explicit type when needed.
      if (m_explicitType != null) {
          SequenceType actual;
          actual = m_boundSequence.getSequenceType();
          // A Treat is inserted when the explicit type is empty, when the bound type is not
          // derived from it, or when the occurrences need a runtime check. The Treat checks the
          // multiple form of the explicit type, because it applies to the whole bound sequence.
          if (m_explicitType.isEmpty() ||
              actual.isDerivedFrom(m_explicitType, false) == false ||
              AnalysisTools.occurrenceRequiresCheck(actual, m_explicitType)) {
              boundEnd = new Treat(getLexicalValue(), boundEnd, m_explicitType.makeMultiple(), isFNDataApplied());
              plan.add(boundEnd);            
          }
      }      
      // The variable reads from the final bound provider, after any wrapping or Treat, so the test
      // sees items that have already been checked.
      m_boundVariable.setProvider(boundEnd);
      
      Provider oldLatest;
      // A new scope opens over the bound provider and is reverted only after the Quantifier has
      // been added.
      oldLatest = plan.newScope(boundEnd);
      
      CheckIteration checkIteration;
      checkIteration = new CheckIteration(boundEnd);
      plan.add(checkIteration);

     Provider lastDependency;
     lastDependency = m_satisfies.translate(plan, dependency);

     // Unless the test's provider reports type 12, an EBV step converts the test result to a
     // boolean before quantification.
     if(lastDependency.getType() != 12)
     {
        EBV ebvEval;
        ebvEval = new EBV(m_satisfies.getLexicalValue(), lastDependency,
                          m_satisfies.getSequenceType(), true,
                          this.isNov2003());
        lastDependency = ebvEval;
        plan.add(ebvEval);
     }
      
     Quantifier quantified;
     quantified = new Quantifier(getLexicalValue(), m_isSome, boundEnd, lastDependency);
     plan.add(quantified);
     
     // The iteration can target the Quantifier only after the Quantifier exists, which closes the
     // per-item loop.
     checkIteration.iterateTo(quantified);
     
     plan.revertScope(oldLatest);
    
      return quantified;
   }
   
   public final int getClassId() { return CLASS_ID; }
   public final boolean isSome() { return m_isSome; }
   public final void setQuantifier(boolean isSome) { m_isSome = isSome; }
   
   public final void setExplicitType(SequenceType type) 
   {
      assert type != null : "QuantifiedExpression::setExplicitType(): explicitType is null.";
      m_explicitType = type; 
   }
   
   public final void setSatisfies(Sequence sequence)
   {
      assert sequence != null : "QuantifiedExpression::setSatisfies(): satisfies is null.";
      m_satisfies = sequence;
   }
   
   private boolean m_isSome;
   private final QName m_variableName;
   /**
    * Created by the first setBase and null before it; copy and translate rely on it being set.
    */
   private InternalVariable m_boundVariable;
   private Sequence m_boundSequence;
   /**
    * Declared type of the variable, or null when none is given; it is checked statically in
    * simplify and at run time in translate.
    */
   private SequenceType m_explicitType;
   private Sequence m_satisfies;
   
   public static final int CLASS_ID;
   
   static { CLASS_ID = getUniqueClassId(); }
}
