package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.verify.EmptyOrSingleCheck;

/**
 * Implementation of function zero-or-one.
 *
 */
public class FNZeroOrOne extends FNOccurrenceCheck
{
  /**
   * The qualified <code>QName</code> for the function.
   */
  public static final QName NAME = new QName(Namespaces.FN_URI,
                                                    new CharString("zero-or-one"));

  /**
   * The instance.
   */
  private static final FNZeroOrOne INSTANCE = new FNZeroOrOne();

  /**
   * Return the instance.
   *
   * @return The instance.
   */
  public static FNZeroOrOne getInstance()
  {
    return INSTANCE;
  }

  private FNZeroOrOne()
  {
  }

  /**
   * Simplification of zero-or-one function is based on the argument static forms. An empty
   * argument gives the empty sequence, a static single item gives the argument itself, and any
   * other static argument is a static error. Otherwise the call takes the argument's sequence type.
   *
   * @param arguments The arguments to a function.
   * @return Simplified forms.
   * @throws TLException
   */
  public final Sequence simplify(ArgumentList arguments) throws TLException
  {
    assert arguments.getCount() == 1 : "FNZeroOrOne::simplify: arguments count != 1.";

    Sequence argument0 = arguments.argumentAt(0);
    // An argument that is the shared EMPTY sequence is returned as it is.
    if (argument0 == Expression.EMPTY)
      return Expression.EMPTY;
    else if (argument0.isStatic())
    {
      // A static argument holding more than one item reports a static error but still returns
      // EMPTY, so simplification can go on.
      if (argument0.getCount() == 0)
        return Expression.EMPTY;
      else if (argument0.getCount() == 1)
        return argument0;
      else
      {
        StaticContext.getInstance().error(StaticException.zeroOrOne());
        return Expression.EMPTY;
      }
    }
    // fn:data is passed down to the argument when it was applied to the call.
    if (arguments.getOwner().isFNDataApplied())
      argument0.callFnData();
    // The call takes the argument's sequence type and stays in place for a runtime check.
    if (arguments.getCount() > 0)
      arguments.getOwner().setSequenceType((arguments.argumentAt(0)).getSequenceType());
    return null;
  }

  /**
   * Function call translation.
   *
   * @param plan The current plan to which to add.
   * @param arguments The arguments to the function.  These might be modified, hence they are the
   * actual arguments and not simple descriptors.
   * @param optInfo The Table/Column description.
   * @throws TLException
   */
  public final Provider[] translateArgs(ExecutionPlan plan,
                                        ArgumentList arguments,
                                        SequenceType[] knownArgTyps,
                                        SequenceType outputType,
                                        Provider optInfo) throws TLException
  {
    assert arguments != null : "FNZeroOrOne::translateArgs(): arguments is null.";
    assert arguments.getCount() == 1 && arguments.argumentAt(0) != null : "FNZeroOrOne::translateArgs(): first argument invalid.";
    Sequence argument0 = arguments.argumentAt(0);
    Provider arg0Provider = argument0.translate(plan, optInfo);
    // The check is built here but not added to the plan; translate adds it. It raises
    // xq-dynamic-10002 when there is more than one item.
    return new Provider[] {new EmptyOrSingleCheck(argument0.getLexicalValue(), arg0Provider, "xq-dynamic-10002")};
  }

  /**
   * Function call translation.
   *
   * @param plan The current plan to which to add.
   * @param arguments The arguments to the function.
   * @param argProviders The providers for the arguments.
   * @param outputType The data type of the output of the function.
   * @param optInfo The Table/Column description.
   * @return The translated result.
   */
  public final Provider translate(ExecutionPlan plan,
                                  ArgumentList arguments,
                                  Provider[] argProviders,
                                  SequenceType outputType,
                                  Provider optInfo)
  {
    assert argProviders != null && argProviders.length == 1 && argProviders[0] != null : "FNZeroOrOne::translate(): " +
                                                                                         "arguments is invalid.";
    // The single provider from translateArgs is added to the plan and becomes the result.
    return (Provider) plan.add(argProviders[0]);
  }
}
