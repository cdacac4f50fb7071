/*
 * Orders MultiKeyOrderedTuple values by their key arrays, comparing key positions from first to
 * last under each position's own order spec.
 */
package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;

/**
 * A Multiple Key Ordered Tuple Comparator...
 */
public class MultiKeyOrderedTupleComparator extends OrderedTupleComparator {
    public MultiKeyOrderedTupleComparator(short[] orderSpecArray) {
        // sanitize order specs first
        for (int i = 0; i < orderSpecArray.length; i++) {
            // The caller's array is rewritten in place, with initOrderSpec defaults filled in.
            orderSpecArray[i] = initOrderSpec(orderSpecArray[i]);
        }
        m_orderSpecArray = orderSpecArray;
    }


    public int compare(Object lhs, Object rhs) {
        int result = 0;
        try {
            MultiKeyOrderedTuple mkot1 = (MultiKeyOrderedTuple) lhs;
            MultiKeyOrderedTuple mkot2 = (MultiKeyOrderedTuple) rhs;

            TypedValue[] lhsValues = mkot1.getTypedValues();
            TypedValue[] rhsValues = mkot2.getTypedValues();
            assert lhsValues.length == rhsValues.length :
                "MultiKeyOrderedTupleComparator: unequal number of lhs and "
                + "rhs args";

            assert lhsValues.length == m_orderSpecArray.length :
                "MultiKeyOrderedTupleComparator: unequal number of flags and "
                + "args";

            // we compare items within same key position in multi key
        for (int i = 0; i < lhsValues.length; i++) {
                // The first differing key decides. Keys (1, "b") and (1, "a") tie at position 0,
                // then give a positive result at position 1, or a negative one if that position's
                // spec has DESCENDING.
                result = compare(lhsValues[i], rhsValues[i],
                    m_orderSpecArray[i]);
            if (result != 0) {
                break;
            }
        }
        } catch (TLException e) {
            // Comparator.compare cannot throw checked exceptions, so a failed value comparison is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return result;
    }

    private short[] m_orderSpecArray;
}
