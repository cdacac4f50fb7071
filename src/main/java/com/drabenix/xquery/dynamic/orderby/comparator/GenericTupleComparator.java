/*
 * Shared singleton that orders any two keys with TypedValue.compare. A TLException fails the
 * assertion; with assertions disabled the method falls through and reports the keys as equal (0).
 */
package com.drabenix.xquery.dynamic.orderby.comparator;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;

class GenericTupleComparator extends TupleComparator
{
  private static final
  GenericTupleComparator INSTANCE = new GenericTupleComparator();

  private GenericTupleComparator()
  {
  }

  public final int compare(TypedValue typedValue1, TypedValue typedValue2)
  {
    try
    {
      return typedValue1.compare(typedValue2);
    }
    catch (TLException tle)
    {
      assert false : "Non-deterministic comparison but a total order should have been defined.";
    }

    return 0;
  }

  public static
  GenericTupleComparator getInstance()
  {
    return INSTANCE;
  }
}
