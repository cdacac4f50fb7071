/*
 * Names the op-namespace mapping "AddDayTimeDurationToTime", exposed through a single instance.
 * Validation accepts any arguments, and simplify never replaces the call.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * The op:AddDayTimeDurationToTime mapping.
 *
 */
public class OPAddDayTimeDurationToTime
{
  /**
   * The name of the function.
   */
  private final QName NAME = new QName(Namespaces.OP_URI,
                                              new CharString("AddDayTimeDurationToTime"));


  /**
   * The instance.
   */
  private static final OPAddDayTimeDurationToTime INSTANCE = new OPAddDayTimeDurationToTime();

  /**
   * Return the instance.
   *
   * @return The instance.
   */
  public static OPAddDayTimeDurationToTime getInstance()
  {
    return INSTANCE;
  }

  private OPAddDayTimeDurationToTime()
  {
  }

  /**
   * Because of the private constructor, this always returns the one QName.
   */
  public QName getName()
  {
    return NAME;
  }

  /**
   * An empty body: every argument list passes.
   */
  public void validateArguments(ArgumentList arguments) throws TLException
  {
  }

  /**
   * Returns null for every input.
   */
  public Sequence simplify(ArgumentList arguments) throws TLException
  {
    return null;
  }
}
