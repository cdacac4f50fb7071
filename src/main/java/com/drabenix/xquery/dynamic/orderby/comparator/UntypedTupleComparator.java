package com.drabenix.xquery.dynamic.orderby.comparator;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.types.BaseAtomicType;

/**
 * Stateless singleton for untyped keys; mismatched or incomparable values fall back to -1 rather
 * than failing.
 */
class UntypedTupleComparator extends TupleComparator
{
  private static final
  UntypedTupleComparator INSTANCE = new UntypedTupleComparator();

  private UntypedTupleComparator()
  {
  }
  
	// compare() will never throw an exception in this comparator but all
	// comparisons are not defined. If they do not compare the result is
	// less than, -1.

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
        // Returning an arbitrary result which is consistent.
        return -1;
      }
    }
    else
    {
      switch (typeId1)
      {
        // Same widening dispatch as the numeric comparator; a double compared with a float fails
        // only when NaN is involved.
        case 18 : // XSDouble
          if (typeId2 == 22) // XSFloat
          {
            try
            {
              return ( (XSDouble) typedValue1 ).compare( (XSFloat) typedValue2);
            }
            catch (TLException tle)
            {
              // Non-deterministic
              assert ( (XSNumeric) typedValue1 ).isNaN();
              assert ( (XSNumeric) typedValue2 ).isNaN();
            }
          }
          else
          {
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
          if (typeId2 == 18) // XSDouble
          {
            try
            {
              return -( (XSDouble) typedValue2 ).compare( (XSFloat) typedValue1);
            }
            catch (TLException tle)
            {
              // Non-deterministic
            }
          }
          else
          {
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
          }
        break;

        default:
            // Unrelated runtime types may not compare at all; the exception is swallowed and the
            // value falls through to -1.
            try
            {
              return typedValue1.compare(typedValue2);
            }
            catch (TLException e)
            {
            	// We do not assert false here. We just return an arbitrary consistent value.
            }
        break;
      }
    }

    return -1; // Reached when the values do not compare, e.g. with NaNs
  }

  public static
  UntypedTupleComparator getInstance()
  {
    return INSTANCE;
  }
}
