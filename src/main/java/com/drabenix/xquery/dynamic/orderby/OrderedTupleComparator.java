package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.AnalysisToolsNov2003;

import java.util.Comparator;

/**
 * An Ordered Tuple Comparator...
 */
public abstract class OrderedTupleComparator
implements Comparator{

    /**
     * When neither direction bit is set, ASCENDING is added. When neither empty-order bit is set,
     * EMPTY_LEAST is added.
     */
    protected static short initOrderSpec(short oSpec) {
            assert (oSpec & OrderModifier.ASCENDING)
        != 0 || (oSpec & OrderModifier.DESCENDING)                   != 0
                :   "OrderedTupleComparator(): "
                    + "can't set both ASCENDING and DESCENDING.";
            assert (oSpec & OrderModifier.EMPTY_LEAST)
        != 0 || (oSpec & OrderModifier.EMPTY_GREATEST)                   != 0
                : "OrderedTupleComparator(): "
                    + "can't set both EMPTY_LEAST and EMPTY_GREATEST.";
            // default is ascending with empty least
            short result = oSpec;
            if ((oSpec & OrderModifier.ASCENDING) == 0
                    && (oSpec & OrderModifier.DESCENDING) == 0) {
                result = (short) (oSpec | OrderModifier.ASCENDING);
            }
            if ((oSpec & OrderModifier.EMPTY_LEAST) == 0
                    && (oSpec & OrderModifier.EMPTY_GREATEST) == 0) {
                result = (short) (oSpec | OrderModifier.EMPTY_LEAST);
            }
            return result;
    }



    /**
     * Compares its two arguments for order. In "empty least" mode empty
     * values and NaN sort before all other values.
     * <p>
     * @param lhs
     *            first atomic field.
     * @param rhs
     *            second atomic field.
     * @return
     *            a negative integer, zero, or a positive integer as the first
     *        argument is less than, equal to, or greater than the second.
     * @throws TLException
     */
    protected static int compareEmptyLeast(TypedValue lhs,
        TypedValue rhs) throws TLException {

        // Empty values are checked before NaN, so an empty value sorts below NaN.
        if (lhs.isEmpty()) {
            return rhs.isEmpty() ? 0 : -1;
        } else if (rhs.isEmpty()) {
            return lhs.isEmpty() ? 0 : 1;
        }

        int lhsType = lhs.getTypeId();
        int rhsType = rhs.getTypeId();

        // NaN counts as equal only to another NaN. Values that are neither empty nor NaN fall
        // through to lhs.compare.
        if (AnalysisToolsNov2003.isNumeric(lhsType)
            && ((XSNumeric)lhs).isNaN()) {
            if (!(AnalysisToolsNov2003.isNumeric(rhsType)
                && ((XSNumeric)rhs).isNaN())) {
                return -1;
            }
        } else if (AnalysisToolsNov2003.isNumeric(rhsType)
            && ((XSNumeric)rhs).isNaN()) {
            return 1;
        }

        // now it's safe to compare
        return lhs.compare(rhs);
    }

    /**
     * Same rules above, but reverted.
     * @param lhs
     * @param rhs
     * @return
     * @throws TLException
     */
    protected static int compareEmptyGreatest(
        TypedValue lhs,
        TypedValue rhs) throws TLException {

        if (rhs.isEmpty()) {
            return lhs.isEmpty() ? 0 : -1;
        } else if (lhs.isEmpty()) {
            return rhs.isEmpty() ? 0 : 1;
        }

        int lhsType = lhs.getTypeId();
        int rhsType = rhs.getTypeId();

        if (AnalysisToolsNov2003.isNumeric(rhsType)
            && ((XSNumeric)rhs).isNaN()) {
            if (!(AnalysisToolsNov2003.isNumeric(lhsType)
                && ((XSNumeric)lhs).isNaN())) {
                return -1;
            }
        } else if (AnalysisToolsNov2003.isNumeric(lhsType)
            && ((XSNumeric)lhs).isNaN()) {
            return 1;
        }

        // now it's safe to compare
        return lhs.compare(rhs);
    }


    /**
     * Snoops into ordering modifiers. Default is ascending (+) and empty least.
     * @param lhs TypedValue to compare
     * @param rhs TypedValue to be compered with
     * @param orderSpec the ordering rule
     * @return int
     * @throws TLException
     */
    protected static int compare(
        TypedValue lhs,
        TypedValue rhs,
        short orderSpec)
    throws TLException {
        int result;

        // When EMPTY_LEAST is set, compareEmptyLeast is used. Every other spec goes to
        // compareEmptyGreatest.
        if ((orderSpec & OrderModifier.EMPTY_LEAST) != 0) {
            result = compareEmptyLeast(lhs, rhs);
        } else { // EMPTY_GREATEST
            result = compareEmptyGreatest(lhs, rhs);
        }

        // Descending order is applied by negating the result, which also reverses where empty
        // values and NaN end up.
        if ((orderSpec & OrderModifier.DESCENDING) != 0) {
            result *= -1;
        }

        return result;
    }
}
