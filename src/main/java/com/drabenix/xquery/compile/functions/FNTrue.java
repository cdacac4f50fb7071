package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implementation of function true.
 *
 */
public class FNTrue implements Simplifier
{
  /**
   * The qualified <code>QName</code> for the function.
   */
  public static final QName NAME = new QName(Namespaces.FN_URI,
                                                    new CharString("true"));

  /**
   * The literal true value.
   */
  public static final LiteralExpression TRUE = new LiteralExpression(XSBoolean.TRUE, true);
  /**
   * The instance.
   */
  private static FNTrue INSTANCE = new FNTrue();

  /**
   * Return instance.
   *
   * @return The instance.
   */
  public static FNTrue getInstance()
  {
    return INSTANCE;
  }

  private FNTrue()
  {
  }

  /**
   * Simplification of true() is true.
   *
   * @param arguments The arguments to a function.
   * @return Simplified forms.
   */
  public final Sequence simplify(ArgumentList arguments)
  {
    // Every call folds to one shared literal TRUE, whatever the arguments.
    return TRUE;
  }
}
