package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.TraceExpression;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;

/**
 * The special function fn:trace.
 *
 */
public class FNTrace implements Decorator, Simplifier
{
  /**
   * The qualified <code>QName</code> for the function.
   */
  public static final QName NAME = new QName(Namespaces.FN_URI,
                                                    new CharString("trace"));
  /**
   * The instance.
   */
  private static FNTrace INSTANCE = new FNTrace();

  /**
   * Return instance.
   *
   * @return The instance.
   */
  public static FNTrace getInstance()
  {
    return INSTANCE;
  }

  private FNTrace()
  {
  }

  /**
   * The base set is the first argument's meta-information, or <code>null</code> if there are no
   * arguments.
   *
   * @param arguments The arguments to the function.
   * @return The base set for this function call.
   */
  public final MetaReferenceSet getBase(ArgumentList arguments)
  {
    // A call with no arguments has no base and returns null, unlike fn:unordered, which returns
    // EMPTY.
    if (arguments.getCount() > 0)
      return arguments.argumentAt(0).getMetaInfo();
    else
      return null;
  }

  /**
   * Handle simplification based on function knowledge.
   *
   * @param arguments The arguments to a function.
   * @return Simplified forms.
   * @throws TLException
   */
  public final Sequence simplify(ArgumentList arguments) throws TLException
  {
    assert arguments != null : "FNTrace::simplify(): arguments is null.";
    assert arguments.getCount() == 1 || arguments.getCount() == 2 : "FNTrace::simplify(): arguments length is invalid.";

    // A one-argument call is given a second argument: a string literal holding the first
    // argument's lexical text. This argument list is changed in place.
    if (arguments.getCount() == 1)
    {
      LiteralExpression zeroLength = new LiteralExpression(new XSString(arguments.argumentAt(0).getLexicalValue()));
      arguments.addArgument(zeroLength);
    }
    // TraceExpression always receives two arguments, as a result of the step above.
    return new TraceExpression(arguments).simplify();
  }
}
