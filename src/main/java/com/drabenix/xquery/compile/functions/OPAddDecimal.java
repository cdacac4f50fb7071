/*
 * Names the op-namespace mapping "AddDecimal" and points to the code that does the work:
 * getImplementor gives the Numerics class and getImplementation gives the method name "add". The
 * single instance does no argument checks and no compile-time folding.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Numerics;

/**
 * The op:AddDecimal mapping.
 *
 */
public class OPAddDecimal
{
  /**
   * The name of the function.
   */
  private final QName NAME = new QName(Namespaces.OP_URI,
                                              new CharString("AddDecimal"));

  /**
   * The instance.
   */
  private static final OPAddDecimal INSTANCE = new OPAddDecimal();

  /**
   * Return the instance.
   *
   * @return The instance.
   */
  public static OPAddDecimal getInstance()
  {
    return INSTANCE;
  }

  private OPAddDecimal()
  {
    //~Empty constructor.
  }

  /**
   * Used together with getImplementation, this identifies Numerics.add.
   */
  public Class getImplementor()
  {
    return Numerics.class;
  }

  public String getImplementation()
  {
    return "add";
  }

  public QName getName()
  {
    return NAME;
  }

  /**
   * Performs no checks and never throws.
   */
  public void validateArguments(ArgumentList arguments) throws TLException
  {
  }

  /**
   * Returns null for every argument list, so decimal additions are never folded here.
   */
  public Sequence simplify(ArgumentList arguments) throws TLException
  {
    return null;
  }
}
