package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

/**
 * The op:add-dayTimeDurations mapping.
 */
public class OPAddDayTimeDurations
{
  /**
   * The name of the function.
   */
  private final QName NAME = new QName(Namespaces.OP_URI,
                                              new CharString("add-dayTimeDurations"));
  /**
   * The instance.
   */
  private static final OPAddDayTimeDurations INSTANCE = new OPAddDayTimeDurations();

  /**
   * Return the instance.
   *
   * @return The instance.
   */
  public static OPAddDayTimeDurations getInstance()
  {
    return INSTANCE;
  }

  private OPAddDayTimeDurations()
  {
  }

  /**
   * This class gives only a name, with no simplify or validate methods.
   */
  public QName getName()
  {
    return NAME;
  }
}
