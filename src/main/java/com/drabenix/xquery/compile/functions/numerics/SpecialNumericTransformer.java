/*
 * Builds execution-plan steps for the absolute-value and rounding functions. translateArgs turns
 * the value argument, and an optional precision argument, into Argument providers added to the
 * plan. translate then picks the Numerics method that matches the called function and wraps those
 * providers in one NumericCall. translateArgs' result reaches translate as params, so its length
 * shows whether a precision was given.
 */
package com.drabenix.xquery.compile.functions.numerics;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.functions.FNAbs;
import com.drabenix.xquery.compile.functions.FNCeiling;
import com.drabenix.xquery.compile.functions.FNFloor;
import com.drabenix.xquery.compile.functions.FNRound;
import com.drabenix.xquery.compile.functions.FNRoundHalfToEven;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.NumericCall;

public class SpecialNumericTransformer implements Transformer
{
   private static final SpecialNumericTransformer INSTANCE = new SpecialNumericTransformer();

   private SpecialNumericTransformer()
   {
   }

   public Provider[] translateArgs(ExecutionPlan plan, ArgumentList args, SequenceType[] params, SequenceType result, Provider hint) throws TLException
   {
      final XQueryExpression functionName = args.getOwner().getLexicalValue();
      final Sequence seq = args.argumentAt(0);
      SequenceType type = seq.getSequenceType();
      // An argument typed as the empty sequence is given an optional double type instead, so the
      // Argument below still gets a numeric type.
      if (type.isEmpty())
      {
         type = ImmutableSequenceType.OPTIONAL_DOUBLE;
      }
      final Provider p1 = seq.translate(plan, hint);
      final Argument s1 = new Argument(functionName, p1.getLexicalForm(), p1, type.createSequenceType(-3), 1);
      plan.add(s1);

      // A second argument is only expected as a precision. It is checked against the declared
      // parameter type params[1] rather than its own static type.
      if (args.getCount() > 1)
      {
         assert args.getCount() == 2;
         final Sequence precision = args.argumentAt(1);
         final Provider p2 = precision.translate(plan, hint);
         // The precision argument is added to the plan, like the first.
         final Argument s2 = new Argument(functionName, p2.getLexicalForm(), p2, params[1], 1);
         plan.add(s2);
         return new Provider[]{s1, s2};
      }
      else
      {
         return new Provider[]{s1};
      }
   }

   public Provider translate(final ExecutionPlan plan, final ArgumentList args, Provider[] params, SequenceType result, Provider hint) throws TLException
   {
      final FunctionCallExpression call = args.getOwner();
      final MethodInfo mi;
      if (call.is(FNAbs.getInstance()))
      {
         mi = Numerics.ABS_NUMERIC;
      }
      else if (call.is(FNFloor.getInstance()))
      {
         mi = Numerics.FLOOR_NUMERIC;
      }
      else if (call.is(FNCeiling.getInstance()))
      {
         mi = Numerics.CEILING_NUMERIC;
      }
      else if (call.is(FNRound.getInstance()))
      {
         mi = Numerics.ROUND_NUMERIC;
      }
      else if (call.is(FNRoundHalfToEven.getInstance()))
      {
         // The array length comes from translateArgs. A call with a value and a precision, such as
         // 2.567 and 2, gives length 2 and the precision variant; a single argument gives length 1
         // and the plain variant.
         if (params.length > 1)
         {
            mi = Numerics.ROUND_HALF_TO_EVEN_NUMERIC_WITH_PRECISION;
         }
         else
         {
            mi = Numerics.ROUND_HALF_TO_EVEN_NUMERIC;
         }
      }
      else
      {
         // Any other function fails this assertion when assertions are enabled.
         assert false;
         mi = null;
      }
      final NumericCall call2 = new NumericCall(call.getLexicalValue(), mi, params);
      // The call is added to the plan, and the value that add returns is used as the result
      // provider.
      return (Provider) plan.add(call2);
   }

   public static SpecialNumericTransformer getInstance()
   {
      return INSTANCE;
   }
}
