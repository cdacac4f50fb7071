package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.functions.Decorator;

/**
 * A general decorator whose base is the static context's virtual base.
 *
 */
public class GeneralDecorator implements Decorator
{
  /**
   * The instance.
   */
  protected static final GeneralDecorator INSTANCE = new GeneralDecorator();

  private GeneralDecorator()
  {
    //~Empty constructor.
  }

  /**
   * Return a virtual base meta-information.
   *
   * @param arguments The arguments to a function.
   * @return The virtual base meta-information.
   * @throws TLException
   */
  public final MetaReferenceSet getBase(ArgumentList arguments) throws TLException
  {
    // Every call gets the static context's virtual base, whatever its arguments are.
    return StaticContext.getVirtualBase();
  }

  /**
   * Return the instance.
   *
   * @return The instance.
   */
  public static final GeneralDecorator getInstance()
  {
    return INSTANCE;
  }
}
