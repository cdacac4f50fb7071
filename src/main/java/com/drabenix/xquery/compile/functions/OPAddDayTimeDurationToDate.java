/*
 * Names the op-namespace mapping "add-dayTimeDuration-to-date", exposed through one shared
 * instance. Its argument check accepts every list, and simplify folds nothing at compile time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * The op:add-dayTimeDuration-to-date mapping.
 *
 */
public class OPAddDayTimeDurationToDate
{
  /**
   * The name of the function.
   */
  private final QName NAME = new QName(Namespaces.OP_URI,
                                              new CharString("add-dayTimeDuration-to-date"));


  /**
   * The instance.
   */
  private static final OPAddDayTimeDurationToDate INSTANCE = new OPAddDayTimeDurationToDate();

  /**
   * Return the instance.
   *
   * @return The instance.
   */
  public static OPAddDayTimeDurationToDate getInstance()
  {
    return INSTANCE;
  }

  private OPAddDayTimeDurationToDate()
  {
  }

  /**
   * Only one instance exists, so every caller gets the same QName.
   */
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
   * Returns null for every argument list.
   */
  public Sequence simplify(ArgumentList arguments) throws TLException
  {
    return null;
  }
}
