/*
 * Compiles a deep-equality call with a fast path for plain atomic comparisons. simplify never
 * rewrites the call, but marks it with STRICT_EQUAL_ATOMIC when both arguments share one typed
 * atomic type. translateArgs and translate then build a StrictCompare with deep-equal semantics
 * and an optional collation. Without the mark, translateArgs returns null, and translate only
 * calls require(4) on each parameter provider and returns no provider.
 */
package com.drabenix.xquery.compile.functions.sequences;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.Annotation;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.conditional.ComparisonExpression;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.operator.Equals;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.StrictCompare;
import com.drabenix.xquery.plan.physical.functions.Argument;

public class FNDeepEqual implements Simplifier, Transformer
{
   private static final FNDeepEqual INSTANCE = new FNDeepEqual();
   /**
    * Marker annotation: only its presence is tested, and copy returns the same object because it
    * holds no state.
    */
   private static final Annotation STRICT_EQUAL_ATOMIC = new Annotation()
   {
      public Annotation copy(QueryRuntime rt)
      {
         return this;
      }
   };

   private FNDeepEqual()
   {
   }

   public Sequence simplify(ArgumentList args) throws TLException
   {
      if (args.getCount() >= 2)
      {
         final Sequence param1 = args.argumentAt(0);
         final Sequence param2 = args.argumentAt(1);
         final SequenceType t1 = param1.getSequenceType();
         final SequenceType t2 = param2.getSequenceType();
         final int type = t1.getBasicType();
         // Both static types must be atomic, of one single typed type, and neither argument may
         // have property 8. Otherwise (types that may not compare) the full deep-equal path is used.
         if (t1.isAtomic() && t2.isAtomic() && !param1.is(8) && !param2.is(8) && !t1.isHeterogeneous()
            && !t2.isHeterogeneous() && type == t2.getBasicType() && !AnalysisTools.isUntyped(type))
         {
            // For example, two arguments both statically typed as a single xs:integer get the
            // mark, while xs:integer against xs:string, or an untyped argument, does not.
            args.annotate(STRICT_EQUAL_ATOMIC);
         }
      }
      return null;
   }

   public Provider translate(final ExecutionPlan plan, final ArgumentList args, Provider[] params, SequenceType result, Provider hint) throws TLException
   {
      final StrictCompare equal;
      // Any annotation on args selects the strict path; in this class only STRICT_EQUAL_ATOMIC is
      // ever set.
      if (args.getAnnotation() != null)
      {
         equal = new StrictCompare(args.getOwner().getLexicalValue(), params[0], params[1], Equals.getInstance(), ComparisonExpression.commonDataType(args.argumentAt(0), args.argumentAt(1), true).getBasicType());
         if (params.length == 3)
         {
            final SaveAtomic collateProv = new SaveAtomic(params[2]);
            // The collation value is saved by a SaveAtomic placed right after its provider, in
            // that provider's scope, and the comparison reads it from there.
            plan.insertAfter(collateProv, params[2], params[2].getScope());
            equal.collate(collateProv);
         }
         equal.usingDeepEqualSemantics();
         plan.add(equal);
      }
      else
      {
         equal = null;
         for (Provider param1 : params)
         {
            param1.require(4);
         }
      }
      return equal;
   }

   public Provider[] translateArgs(ExecutionPlan plan, ArgumentList args, SequenceType[] params, SequenceType result, Provider hint) throws TLException
   {
      final Provider[] result2;
      if (args.getAnnotation() != null)
      {
         result2 = new Provider[args.getCount()];
         // With three arguments, the third is the collation: it is translated first as a string
         // Argument and added to the plan. The two compared values are translated directly,
         // without Argument wrappers.
         if (result2.length == 3)
         {
            final Sequence seq = args.argumentAt(2);
            result2[2] = new Argument(args.getOwner().getLexicalValue(), seq.getLexicalValue(), seq.translate(plan, hint), BaseAtomicType.XS_STRING, -3, seq.inputMode(false));
            plan.add(result2[2]);
         }
         result2[0] = args.argumentAt(0).translate(plan, hint);
         result2[1] = args.argumentAt(1).translate(plan, hint);
      }
      else
      {
         result2 = null;
      }
      return result2;
   }

   public static FNDeepEqual getInstance()
   {
      return INSTANCE;
   }
}
