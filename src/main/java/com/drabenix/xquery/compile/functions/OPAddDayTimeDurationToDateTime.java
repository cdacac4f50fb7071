/*
 * Names the op-namespace mapping "AddDayTimeDurationToDateTime", reached through a single shared
 * instance. Argument validation accepts everything, and simplify never produces a folded form.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * The op:AddDayTimeDurationToDateTime mapping.
 *
 */
public class OPAddDayTimeDurationToDateTime
{
  /**
   * The name of the function.
   */
  private final QName NAME = new QName(Namespaces.OP_URI,
                                              new CharString("AddDayTimeDurationToDateTime"));


  /**
   * The instance.
   */
  private static final OPAddDayTimeDurationToDateTime INSTANCE = new OPAddDayTimeDurationToDateTime();

  /**
   * Return the instance.
   *
   * @return The instance.
   */
  public static OPAddDayTimeDurationToDateTime getInstance()
  {
    return INSTANCE;
  }

  private OPAddDayTimeDurationToDateTime()
  {
    //~Empty constructor.
  }

  /**
   * The constructor is private, so this returns the same QName for every caller.
   */
  public QName getName()
  {
    return NAME;
  }

  /**
   * Accepts any argument list without checks.
   */
  public void validateArguments(ArgumentList arguments) throws TLException
  {
  }

  /**
   * Always null, whatever the arguments.
   */
  public Sequence simplify(ArgumentList arguments) throws TLException
  {
    return null;
  }
}
