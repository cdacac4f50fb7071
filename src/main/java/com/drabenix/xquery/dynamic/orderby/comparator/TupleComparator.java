/*
 * Base type for single-key order by comparators and the factory that hands them out. getComparator
 * picks one of twelve shared, prebuilt instances. The key's item type chooses the base comparator
 * (the numeric, untyped or generic singleton), and the empty ordering and direction flags choose
 * which of four wrappers encloses it. Each wrapper puts empty keys at one end and passes non-empty
 * pairs to the base, negating its result for descending order.
 */
package com.drabenix.xquery.dynamic.orderby.comparator;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;

import java.util.Comparator;

public abstract class TupleComparator implements Comparator
{
  protected TupleComparator()
  {
  }

  /**
   * Bridge for the raw Comparator interface: both arguments are cast to TypedValue, so anything
   * else throws ClassCastException.
   */
  public final int compare(Object o1,Object o2)
  {
    return compare((TypedValue) o1,((TypedValue) o2));
  }
  
  public abstract int compare(TypedValue typedValue1,TypedValue typedValue2);

  /**
   * Each wrapper holds only a final reference to a field-less singleton, so getComparator returns
   * these same instances rather than building new ones.
   */
  private static final TupleComparator EMPTY_GREATEST_DESCENDING_NUMERIC =
    new EmptyGreatestDescendingComparator(NumericTupleComparator.getInstance());
  private static final TupleComparator EMPTY_LEAST_DESCENDING_NUMERIC =
    new EmptyLeastDescendingComparator(NumericTupleComparator.getInstance());
  private static final TupleComparator EMPTY_GREATEST_ASCENDING_NUMERIC =
    new EmptyGreatestAscendingComparator(NumericTupleComparator.getInstance());
  private static final TupleComparator EMPTY_LEAST_ASCENDING_NUMERIC =
    new EmptyLeastAscendingComparator(NumericTupleComparator.getInstance());

  private static final TupleComparator EMPTY_GREATEST_DESCENDING_GENERIC =
    new EmptyGreatestDescendingComparator(GenericTupleComparator.getInstance());
  private static final TupleComparator EMPTY_LEAST_DESCENDING_GENERIC =
    new EmptyLeastDescendingComparator(GenericTupleComparator.getInstance());
  private static final TupleComparator EMPTY_GREATEST_ASCENDING_GENERIC =
    new EmptyGreatestAscendingComparator(GenericTupleComparator.getInstance());
  private static final TupleComparator EMPTY_LEAST_ASCENDING_GENERIC =
    new EmptyLeastAscendingComparator(GenericTupleComparator.getInstance());

  private static final TupleComparator EMPTY_GREATEST_DESCENDING_UNTYPED =
    new EmptyGreatestDescendingComparator(UntypedTupleComparator.getInstance());
  private static final TupleComparator EMPTY_LEAST_DESCENDING_UNTYPED =
    new EmptyLeastDescendingComparator(UntypedTupleComparator.getInstance());
  private static final TupleComparator EMPTY_GREATEST_ASCENDING_UNTYPED =
    new EmptyGreatestAscendingComparator(UntypedTupleComparator.getInstance());
  private static final TupleComparator EMPTY_LEAST_ASCENDING_UNTYPED =
    new EmptyLeastAscendingComparator(UntypedTupleComparator.getInstance());

  public static TupleComparator getComparator(
      boolean empty_greatest,
      boolean descending,
      ItemType itemType)
  {
    // The numeric test comes first, so a numeric type never reaches the untyped check; anything
    // neither numeric nor of an untyped basic type gets the generic comparator.
    if ( itemType.isDerivedFrom(BaseAtomicType.FS_NUMERIC, false) )
    {
      if (empty_greatest)
      {
        if (descending)
          return EMPTY_LEAST_DESCENDING_NUMERIC;
        else
          return EMPTY_LEAST_ASCENDING_NUMERIC;
      }
      else
      {
        // Example: empty_greatest false and ascending returns EMPTY_GREATEST_ASCENDING_NUMERIC,
        // whose compare returns 1 for an empty first key against a non-empty one, so empty keys
        // sort after all numbers.
        if (descending)
          return EMPTY_GREATEST_DESCENDING_NUMERIC;
        else
          return EMPTY_GREATEST_ASCENDING_NUMERIC;
      }
    }
    else if ( AnalysisTools.isUntyped( itemType.getBasicType() ) )
    {
      if (empty_greatest)
      {
        if (descending)
          return EMPTY_LEAST_DESCENDING_UNTYPED;
        else
          return EMPTY_LEAST_ASCENDING_UNTYPED;
      }
      else
      {
        if (descending)
          return EMPTY_GREATEST_DESCENDING_UNTYPED;
        else
          return EMPTY_GREATEST_ASCENDING_UNTYPED;
      }
    }
    else
    {
      if (empty_greatest)
      {
        if (descending)
          return EMPTY_LEAST_DESCENDING_GENERIC;
        else
          return EMPTY_LEAST_ASCENDING_GENERIC;
      }
      else
      {
        if (descending)
          return EMPTY_GREATEST_DESCENDING_GENERIC;
        else
          return EMPTY_GREATEST_ASCENDING_GENERIC;
      }
    }
  }
}
