/*
 * Compile-time handling of fn:sleep(base, timeout), which yields base after pausing. getBase
 * reports the first argument's meta information. simplify drops the call when the timeout is empty
 * or is a static number that is zero, negative or NaN. translate and compose both add a plan step
 * that calls GeneralFunctions' "sleep" with the timeout converted to an optional long, and then
 * translate or compose the base argument. translateArgs builds no argument providers, because both
 * arguments are handled inside translateSleep.
 */
package com.drabenix.xquery.module.builtin.general;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Composer;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.java.JavaSequenceType;
import com.drabenix.xquery.java.binding.DefaultBinding;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;
import com.drabenix.xquery.plan.physical.conversion.DefaultArgumentConverter;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.ModuleCall;

/**
 * Compositional optimization for the <code>fn:sleep</code> function.
 *
 */
public class Sleep implements Decorator, Simplifier, Transformer, Composer {

  public MetaReferenceSet getBase(ArgumentList arguments) throws TLException {
    assert arguments != null;
    // With no arguments there is no base, and null is returned.
    return arguments.getCount() > 0 ? arguments.argumentAt(0).getMetaInfo() : null;
  }

  public Sequence simplify(ArgumentList arguments) throws TLException {
    assert arguments != null;
    // Only two-argument calls are simplified; any other count returns null.
    if (arguments.getCount() == 2) {
      Sequence base = arguments.argumentAt(0);
      Sequence timeout = arguments.argumentAt(1);
      // The call is typed as its base, because the base is what the call returns.
      arguments.getOwner().setSequenceType(base.getSequenceType());
      // For example, sleep($x, 0), sleep($x, -5) or sleep($x, ()) reduces to $x.
      if (timeout.getCount() == 0 || isNonPositive(timeout)) {
        return arguments.argumentAt(0);
      }
    }
    return null;
  }

  public Provider[] translateArgs(ExecutionPlan plan, ArgumentList arguments, SequenceType[] argumentTypes, SequenceType typeRequired, Provider targetProvider) throws TLException {
    // Returns no providers, so both arguments are translated inside translateSleep instead.
    return EMPTY_ARGS;
  }

  public Provider translate(ExecutionPlan plan, ArgumentList argumentList, Provider[] argumentProviders, SequenceType sequenceType, Provider targetProvider) throws TLException {
    // The sleep step is added to the plan before the base argument is translated.
    translateSleep(plan, argumentList, targetProvider);
    return argumentList.argumentAt(0).translate(plan, targetProvider);
  }

  public void compose(ExecutionPlan plan, ArgumentList arguments, Provider[] argumentProviders, SequenceType typeRequired, Provider targetProvider) throws TLException {
    assert arguments != null;
    // Unlike translate, compose asserts that there are exactly two arguments.
    assert arguments.getCount() == 2;
    translateSleep(plan, arguments, targetProvider);
    arguments.argumentAt(0).compose(plan, targetProvider);
  }

  private Sleep() {
  }

  public static Sleep getInstance() {
    return INSTANCE;
  }

  private static boolean isNonPositive(Sequence timeout) {
    assert timeout != null;

    boolean result = false;
    // Only static numeric timeouts are examined; any other timeout gives false, so the sleep is
    // kept. The cast below depends on a static timeout being a LiteralExpression.
    if (timeout.isStatic() && timeout.getSequenceType().matchesItemType(BaseAtomicType.FS_NUMERIC, false)) {
      XSNumeric n = (XSNumeric) ((LiteralExpression) timeout).getValue();
      // 0, -1 and NaN all count as non-positive here.
      result = n.isZero() || n.isNaN() || n.isNegative();
    }
    return result;
  }

  private static void translateSleep(ExecutionPlan plan, ArgumentList argumentList, Provider targetProvider) throws TLException {
    XQueryExpression origin = argumentList.getOwner().getLexicalValue();
    Provider p = argumentList.argumentAt(1).translate(plan, targetProvider);
    Argument arg = new Argument(origin, p.getLexicalForm(), p, BaseAtomicType.XS_LONG, -3, 1);
    // Converts the translated timeout to an optional xs:long for the module call.
    DefaultArgumentConverter ac = new DefaultArgumentConverter(ImmutableSequenceType.OPTIONAL_LONG, arg, true);
    // Calls the function registered as "sleep" in GeneralFunctions with the single converted
    // argument, and types its result as ONE_BOOLEAN.
    ModuleCall call = new ModuleCall(origin, GeneralFunctions.getInstance(), new ArgumentConverter[]{ac}, ONE_BOOLEAN, 1, GeneralFunctions.getInstance().getFunction(SLEEP), true, 0);
    plan.add(call);
    // The call's result is fed to a Consume step instead of becoming output; only the base
    // argument produces the returned value.
    plan.add(new Consume(call, false));
  }

  private static final JavaSequenceType ONE_BOOLEAN = new JavaSequenceType(BaseAtomicType.XS_BOOLEAN, -4, DefaultBinding.getInstance());
  private static final Sleep INSTANCE = new Sleep();

  /**
   * Name used to look up the sleep function in GeneralFunctions.
   */
  private static final CharArrayReference SLEEP = new CharString("sleep");
}
