/*
 * Shared singleton that orders numeric keys. Keys with the same type id use TypedValue.compare.
 * Mixed double, float and decimal pairs are first put into double, float, decimal order by
 * swapping and negating, then compared through the typed compare overloads of XSDouble or XSFloat.
 */
package com.drabenix.xquery.dynamic.orderby.comparator;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xquery.compile.types.BaseAtomicType;

class NumericTupleComparator extends TupleComparator
{
  private static final
  NumericTupleComparator INSTANCE = new NumericTupleComparator();

  private NumericTupleComparator()
  {
  }

  public final int compare(TypedValue typedValue1, TypedValue typedValue2)
  {
    final int typeId1 = typedValue1.getTypeId();
    final int typeId2 = typedValue2.getTypeId();

    if (typeId1 == typeId2)
    {
      try
      {
        return typedValue1.compare(typedValue2);
      }
      catch (TLException tle)
      {
        assert false;
      }
    }
    else
    {
      // Only the double-float, double-decimal and float-decimal pairs are dispatched, so a
      // narrower first value is compared the other way round.
      if (typeId2 == 18 || typeId2 == 22 && typeId1 != 18)
        return -compare(typedValue2, typedValue1);
      switch (typeId1)
      {
        case 18 : // XSDouble
          if (typeId2 == 22) // XSFloat
          {
            try
            {
              return ( (XSDouble) typedValue1 ).compare( (XSFloat) typedValue2);
            }
            catch (TLException tle)
            {
              assert false;
            }
          }
          else
          {
            // Any other second id here must be decimal-derived; the assertion checks this only
            // when assertions are enabled.
            assert BaseAtomicType.getBaseAtomicType(typeId2).
            isDerivedFrom(BaseAtomicType.XS_DECIMAL, false);
            try
            {
              return ( (XSDouble) typedValue1 ).compare( (XSDecimal) typedValue2);
            }
            catch (TLException tle)
            {
              assert false;
            }
          }
        break;

        case 22: // XSFloat
          assert BaseAtomicType.getBaseAtomicType(typeId2).
          isDerivedFrom(BaseAtomicType.XS_DECIMAL, false);
          try
          {
            return ( (XSFloat) typedValue1 ).compare( (XSDecimal) typedValue2);
          }
          catch (TLException tle)
          {
            assert false;
          }
        break;

        default:
          // Other mixed-type keys are decimal-derived and compared directly.
          try
          {
            return typedValue1.compare(typedValue2);
          }
          catch (TLException tle)
          {
            assert false;
          }
        break;
      }
    }

    // Reached only after a caught TLException with assertions disabled, in which case the pair
    // reports less-than.
    return -1;
  }

  public static
  NumericTupleComparator getInstance()
  {
    return INSTANCE;
  }
}
