/*
 * Compiles a filter expression, which is a base sequence followed by bracketed predicates. setBase
 * binds the base first and then binds each predicate against the base's metainfo, so the
 * predicates see the items they filter. simplify folds the base and the predicates, and can
 * collapse the whole filter to its base or to the empty sequence. translate emits the base into an
 * execution plan and adds one restriction per predicate, inside a new scope opened over the base.
 * The copy constructor copies the base and every predicate, so a copy can be simplified or inlined
 * on its own.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.ConcreteCounter;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.sequence.Single2Sequence;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Filter expression */
public class PredicatedExpression extends Expression
{
   /**
    * Sequence whose items are filtered. It is asserted non-null and is replaced in place by
    * simplify and inline.
    */
   private Sequence m_base;
   /**
    * Predicates in source order. simplify overwrites each entry with the result of its position
    * test, and translate marks every predicate after the first as augmenting.
    */
   private List<Sequence> m_predicates;
   private boolean m_baseOfPath; // Whether the base is part of an enclosing path; if not,
                                 // translation ends the path predication.

   public PredicatedExpression(XQueryExpression cause, Sequence base, List<Sequence> predicates, boolean isBaseOfPath) 
   { 
      super(cause);
      
      assert cause != null;
      assert base != null;
      assert predicates != null;
      
      m_base = base;
      m_predicates = predicates;
      m_baseOfPath = isBaseOfPath;
   }

   /** Copy constructor. */
   private PredicatedExpression(PredicatedExpression source) throws TLException
   {
      super(source);
      // The base and every predicate are copied into a fresh list, so simplify or inline on either
      // instance leaves the other's children untouched.
      m_base = source.m_base.copy();
      m_baseOfPath = source.m_baseOfPath;
      
      int length;
      length = source.m_predicates.size();
      m_predicates = new ArrayList<Sequence>(length);
      for(int i = 0; i < length; i++)
      {
         m_predicates.add(source.m_predicates.get(i).copy());
      }
   }

   /**
    * For class ids 5, 8 and 13, the answer is true if the base or any predicate answers true.
    * Predicates are checked in order, stopping at the first hit. Any other id falls back to the
    * superclass.
    */
   public boolean is(int clazz)
   {
      boolean result;
      switch(clazz)
      {
         case 5:
         case 8:
         case 13:
            result = m_base.is(clazz);
            if (result == false)
            {
               int size = m_predicates.size();
               int i = 0;
               while(result == false && i < size)
               {
                  result = m_predicates.get(i).is(clazz);
                  i++;
               }
            }
            break;
         default:
            result = super.is(clazz);
      }
      
      return result;
   }
   
   /**
    * Writes the expression back as text, with each predicate in spaced brackets and everything in
    * parentheses. For example, base b with predicates p and q gives "(b[ p ][ q ])".
    */
   public final void rewrite(Writer out)throws IOException
   {
      out.write('(');
      m_base.rewrite(out);
      Iterator predicates = m_predicates.iterator();
      while(predicates.hasNext())
      {
         out.write('[');
         out.write(' ');
         ((Sequence)predicates.next()).rewrite(out);
         out.write(' ');
         out.write(']');
      }
      out.write(')');
   }

   /**
    * Propagates the flag to the base and to each predicate. The null checks let this run while
    * those fields are not yet assigned.
    */
   public void setIsUnordered(boolean isUnordered)
   {
      super.setIsUnordered(isUnordered);
      if (m_base!= null)
         m_base.setIsUnordered(isUnordered);
      if (m_predicates!= null)
      {
         Iterator i;
         Sequence s;
         i = m_predicates.iterator();
         while(i.hasNext())
         {
            s = (Sequence)i.next();
            s.setIsUnordered(isUnordered);
         }
      }
   }
   
   public int getClassId() { return CLASS_ID; }
   /**
    * Never reported as static, so a filter is not folded as a constant by the code that asks.
    */
   public boolean isStatic() { return false; }
   
   public void setBase
   (
      MetaReferenceSet base, 
      boolean strict,  
      SchemaDefinition schemaDefinition,
      Stack depends
   )
      throws TLException
   {
      // The base is bound first. Its resulting metainfo then replaces the incoming base, so each
      // predicate is bound against the filtered items rather than the outer context.
      m_base.setBase(base, strict, schemaDefinition, depends);
      base = m_base.getMetaInfo();
      
      // Predicates are set against the metainfo of the base.
      schemaDefinition = (base != null ? base.getSchemaDefinition() : null);
       
      Iterator i = m_predicates.iterator();
      while(i.hasNext())
      { ((Sequence)i.next()).setBase(base, true, schemaDefinition, depends); }

      m_base.tell(0);
   } 
   
   
   /**
    * A filter passes the base's metainfo through unchanged.
    */
   public MetaReferenceSet getMetaInfo()
   { return m_base.getMetaInfo(); }


   /**
    * Simplifies the base and the predicates. A filter whose predicates
    * are all static and non-numeric collapses to its base or to the
    * empty sequence.
    */
   public Sequence simplify()
      throws TLException
   {
      int size;
      size = m_predicates.size();

      Sequence result;
      result = this;
      
      //Whether all predicates are static.
      boolean staticPredicates;
      staticPredicates = true; 
      boolean nonNumericPredicates;
      nonNumericPredicates = true;
      
      boolean trueAllwaysTrue;
      trueAllwaysTrue = true;
      
      m_base = m_base.simplify();
      // An empty base makes the filter empty, so the predicates are returned unsimplified.
      if(m_base == EMPTY)
      { return m_base; }
      
      StaticContext context;
      context = StaticContext.getInstance();
      SequenceType matchType;
      // The base's sequence type becomes the context item type while predicates are simplified,
      // and the previous type is restored after the loop. An early return between the two swaps
      // would leave the context type changed.
      matchType = context.swapContextType(m_base.getSequenceType());

      boolean isDependent;
      isDependent = false;
      //Whether the last simplified predicate is static.
      boolean lastStatic;
      lastStatic = true;
      
      Sequence simplified;
      Sequence predicate;
      int i = 0;
      while(i < size)
      {
         simplified = m_predicates.get(i).simplify();
         // Each predicate is replaced by what PathExpression.positionTest returns. Getting back an
         // object other than the simplified one marks the filter as dependent.
         predicate = PathExpression.positionTest(m_metaReferenceSet, simplified);
         m_predicates.set(i, predicate);

         lastStatic = simplified.isStatic();
         //If predicate was changed then it is dependent.
         isDependent = isDependent || (predicate != simplified);

         // Once a predicate is found to be non-static or numeric, later predicates stop updating
         // the collapse flags, although the loop still simplifies them.
         if (staticPredicates && nonNumericPredicates)
         {
            staticPredicates = predicate.isStatic();
            if (staticPredicates)
            {
               // A static predicate whose type matches the numeric type prevents the collapse
               // below.
               nonNumericPredicates = !predicate.getSequenceType().matchesItemType(BaseAtomicType.FS_NUMERIC, true);
               // Stays true only while every static predicate's effective boolean value is the
               // FNTrue.TRUE instance.
               trueAllwaysTrue = (predicate.effectiveBooleanValue() == FNTrue.TRUE) && trueAllwaysTrue;
            }
         }
         i++;
      }
      
      context.swapContextType(matchType);
      
      int newOccurrence;
      newOccurrence = -1;

      //Collapse trivial filter.
      if (staticPredicates && nonNumericPredicates)
      {
         // With only static, non-numeric predicates, the filter becomes its base if all of them
         // evaluate to FNTrue.TRUE, and otherwise becomes the empty sequence.
         result = (trueAllwaysTrue
                   ? m_base
                   : Expression.EMPTY);
      }
      else if (isDependent && lastStatic)
         newOccurrence = -3;
      
      // The type keeps the base's item type. Its occurrence is -1, or -3 when a predicate was
      // rewritten and the last simplified predicate is static. The type is set even when the
      // filter collapses.
      setSequenceType(new SequenceType(m_base.getSequenceType(), newOccurrence));
      return result;
   }
   
   public final Provider translate
   (
      ExecutionPlan plan,
      Provider dependency
   ) 
      throws TLException
   {
      Provider result;
      result = m_base.translate(plan, dependency);
      // A singleton base is wrapped as a sequence, so the restrictions below have a sequence
      // provider to filter.
      if(result.isSingleton())
      {
         result = new Single2Sequence(result);
         plan.add(result);
      }

      Provider sequence;
      sequence = result.getBase();
      
      Sequence predicate;
      Restrict restriction;
      // The predicates loop over the base, so outer variables read in them are reset per item.
      Provider scope = plan.newScope(sequence);
      int size = m_predicates.size();
      for(int i=0; i < size; i++)
      {
         predicate = m_predicates.get(i);
         // Any predicate containing a position test, whether first or later, gets a
         // ConcreteCounter over the result before its restriction is added.
         if (i > 0 && predicate.containsPositionTest())
            plan.add(new ConcreteCounter(result));         
         if (i == 0 && predicate.containsPositionTest())
            plan.add(new ConcreteCounter(result));

         // Each predicate resets the plan's or-group and adds a restriction on result. It is then
         // translated one scope level deeper and restores the level afterwards.
         plan.resetOrGroup();
         restriction = plan.addRestriction(result, true, predicate.getLexicalValue(), true);
         plan.increaseScope();

         if (i > 0)
            restriction.markAsAugmentingPredicate();
         restriction.markAsExpressionFilter();
         predicate.restrict(plan, result, null, true, true);
         plan.decreaseScope();
      }
      // Restores the scope that was saved before the loop, once every predicate has been
      // translated.
      plan.revertScope(scope);
      
      // Ends the path predication unless the base is part of an enclosing path.
      if (!m_baseOfPath) {
          result.endPathPredication();
      }
         
      return result;
   }

   public Sequence copy()
      throws TLException
   { return new PredicatedExpression(this); }
   
   public Sequence inline(MetaReferenceSet context)
      throws TLException
   {
      // Predicates inline against getMetaInfo(), which is the metainfo of the newly inlined base,
      // mirroring how setBase binds them.
      m_base = m_base.inline(context);
      int i = 0, size = m_predicates.size();
      for (i = 0; i < size; i++)
         m_predicates.set(i, m_predicates.get(i).inline(getMetaInfo()));
      
      m_base.tell(0);
      return this;
   }
   
   public void callFnData()
      throws TLException
   {
      super.callFnData();
      // Only the base receives fn:data; the predicates are left as they are.
      m_base.callFnData();
   }

   public static final int CLASS_ID;
   
   static { CLASS_ID = getUniqueClassId(); }
}
