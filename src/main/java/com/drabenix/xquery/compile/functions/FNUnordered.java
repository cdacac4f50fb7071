package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;

/**
 * The special function fn:unordered.
 *
 */
public class FNUnordered implements Decorator, Simplifier
{
  /**
   * The qualified <code>QName</code> for the function.
   */
  public static final QName NAME = new QName(Namespaces.FN_URI,
                                                    new CharString("unordered"));

  /**
   * The instance.
   */
  private static FNUnordered INSTANCE = new FNUnordered();

  /**
   * Return instance.
   *
   * @return The instance.
   */
  public static FNUnordered getInstance()
  {
    return INSTANCE;
  }

  private FNUnordered()
  {
  }

  /**
   * Return the base reference meta-information.
   *
   * @param arguments The arguments to the function.
   * @return The base reference meta-information.
   */
  public final MetaReferenceSet getBase(ArgumentList arguments)
  {
    // Each argument is flagged unordered as a side effect of asking for the base.
    assert arguments != null : "FNUnordered::setBase(): argumentList is null.";
    int count = arguments.getCount();
    for (int i = 0; i < count; i++)
      arguments.argumentAt(i).setIsUnordered(true);
    // With no arguments the result is MetaReferenceSet.EMPTY, not null.
    return count > 0 ? (arguments.argumentAt(0)).getMetaInfo()
                     : MetaReferenceSet.EMPTY;
  }

  /**
   * Simplification of unordered functions is far as can be done, which is handling the elimination
   * of the function call with the argument.
   *
   * @param arguments The arguments to a function.
   * @return Simplified forms.
   */
  public final Sequence simplify(ArgumentList arguments)
  {
    assert arguments != null : "FNUnordered::simplify(): arguments is null.";
    assert arguments.getCount() == 1 && arguments.argumentAt(0) != null : "FNUnordered::simplify(): no first argument.";
    // The call is replaced by its single argument, since the unordered flag was already set in
    // getBase.
    return arguments.argumentAt(0);
  }
}
