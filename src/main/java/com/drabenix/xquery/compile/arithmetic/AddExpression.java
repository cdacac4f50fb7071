/*
 * Compiles the XQuery addition operator. Given the static item types of the two operands,
 * determineResultType picks one of the shared Arithmetic.Dispatch entries, each naming a runtime
 * class and method together with three atomic types. Untyped operands go to a dynamic dispatch
 * resolved at run time. Numeric pairs go to a double, float, decimal or integer add, optionally
 * narrowed to int or long, and date, time and duration pairs go to date routines, flipping the
 * operands when the duration is written first. The foldLiterals, foldDates and foldStaticSide
 * overrides let the base class compute or simplify sums during compilation.
 */
package com.drabenix.xquery.compile.arithmetic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArithmeticExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.DynamicDispatch;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Arithmetic;

public class AddExpression
        extends ArithmeticExpression {
    /**
     * Obtained once per class from getUniqueClassId and returned by getClassId, so every
     * AddExpression instance reports the same id.
     */
    public static final int CLASS_ID = getUniqueClassId();
    public static final String CLASS_NAME = "+";
    /**
     * Untyped atomic in all three type slots; chosen whenever either operand is statically
     * untyped, and also returned by useDynamicDispatch.
     */
    private static final Arithmetic.Dispatch DYNAMIC_DISPATCH =
            new Arithmetic.Dispatch(
                    DynamicDispatch.CLASS,
                    DynamicDispatch.ADD,
                    BaseAtomicType.XDT_UNTYPED_ATOMIC,
                    BaseAtomicType.XDT_UNTYPED_ATOMIC,
                    BaseAtomicType.XDT_UNTYPED_ATOMIC,
                    false);
    private static final Arithmetic.Dispatch OP_NUMERIC_ADD_DOUBLE =
            new Arithmetic.Dispatch(
                    Numerics.CLASS,
                    Numerics.ADD_DOUBLE,
                    BaseAtomicType.XS_DOUBLE,
                    BaseAtomicType.XS_DOUBLE,
                    BaseAtomicType.XS_DOUBLE,
                    false);
    private static final Arithmetic.Dispatch OP_NUMERIC_ADD_FLOAT =
            new Arithmetic.Dispatch(
                    Numerics.CLASS,
                    Numerics.ADD_FLOAT,
                    BaseAtomicType.XS_FLOAT,
                    BaseAtomicType.XS_FLOAT,
                    BaseAtomicType.XS_FLOAT,
                    false);
    private static final Arithmetic.Dispatch OP_NUMERIC_ADD_DECIMAL =
            new Arithmetic.Dispatch(
                    Numerics.CLASS,
                    Numerics.ADD_DECIMAL,
                    BaseAtomicType.XS_DECIMAL,
                    BaseAtomicType.XS_DECIMAL,
                    BaseAtomicType.XS_DECIMAL,
                    false);
    private static final Arithmetic.Dispatch OP_NUMERIC_ADD_INTEGER =
            new Arithmetic.Dispatch(
                    Numerics.CLASS,
                    Numerics.ADD_INTEGER,
                    BaseAtomicType.XS_INTEGER,
                    BaseAtomicType.XS_INTEGER,
                    BaseAtomicType.XS_INTEGER,
                    false);
    private static final Arithmetic.Dispatch OP_ADD_YEARMONTHDURATIONS =
            new Arithmetic.Dispatch(
                    Dates.CLASS,
                    Dates.ADD_YMDS,
                    BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                    BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                    BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                    false);
    private static final Arithmetic.Dispatch OP_ADD_DAYTIMEDURATIONS =
            new Arithmetic.Dispatch(
                    Dates.CLASS,
                    Dates.ADD_DTDS,
                    BaseAtomicType.XDT_DAY_TIME_DURATION,
                    BaseAtomicType.XDT_DAY_TIME_DURATION,
                    BaseAtomicType.XDT_DAY_TIME_DURATION,
                    false);
    /**
     * In this and the other date entries the date, time or dateTime type fills the first two type
     * slots and the duration comes last, so an expression written duration-first must have its
     * operands flipped to fit.
     */
    private static final Arithmetic.Dispatch OP_ADD_YEARMONTHDURATION_TO_DATETIME =
            new Arithmetic.Dispatch(
                    Dates.CLASS,
                    Dates.ADD_DATETIME_YMD,
                    BaseAtomicType.XS_DATE_TIME,
                    BaseAtomicType.XS_DATE_TIME,
                    BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                    false);
    private static final Arithmetic.Dispatch OP_ADD_YEARMONTHDURATION_TO_DATE =
            new Arithmetic.Dispatch(
                    Dates.CLASS,
                    Dates.ADD_DATE_YMD,
                    BaseAtomicType.XS_DATE,
                    BaseAtomicType.XS_DATE,
                    BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                    false);
    private static final Arithmetic.Dispatch OP_ADD_DAYTIMEDURATION_TO_DATETIME =
            new Arithmetic.Dispatch(
                    Dates.CLASS,
                    Dates.ADD_DATETIME_DTD,
                    BaseAtomicType.XS_DATE_TIME,
                    BaseAtomicType.XS_DATE_TIME,
                    BaseAtomicType.XDT_DAY_TIME_DURATION,
                    false);
    private static final Arithmetic.Dispatch OP_ADD_DAYTIMEDURATION_TO_DATE =
            new Arithmetic.Dispatch(
                    Dates.CLASS,
                    Dates.ADD_DATE_DTD,
                    BaseAtomicType.XS_DATE,
                    BaseAtomicType.XS_DATE,
                    BaseAtomicType.XDT_DAY_TIME_DURATION,
                    false);
    private static final Arithmetic.Dispatch OP_ADD_DAYTIMEDURATION_TO_TIME =
            new Arithmetic.Dispatch(
                    Dates.CLASS,
                    Dates.ADD_TIME_DTD,
                    BaseAtomicType.XS_TIME,
                    BaseAtomicType.XS_TIME,
                    BaseAtomicType.XDT_DAY_TIME_DURATION,
                    false);
    /**
     * Unlike the other numeric entries, the first type slot holds XS_LONG while the operands stay
     * XS_INTEGER; it is reached only through narrowing or forced native arithmetic.
     */
    private static final Arithmetic.Dispatch OP_NUMERIC_ADD_LONG =
            new Arithmetic.Dispatch(
                    Numerics.CLASS,
                    Numerics.ADD_LONG,
                    BaseAtomicType.XS_LONG,
                    BaseAtomicType.XS_INTEGER,
                    BaseAtomicType.XS_INTEGER,
                    false);
    private static final Arithmetic.Dispatch OP_NUMERIC_ADD_INT =
            new Arithmetic.Dispatch(
                    Numerics.CLASS,
                    Numerics.ADD_INT,
                    BaseAtomicType.XS_INT,
                    BaseAtomicType.XS_INTEGER,
                    BaseAtomicType.XS_INTEGER,
                    false);

    public AddExpression() {
    }

    public AddExpression(XQueryExpression cxt, Sequence lhs, Sequence rhs) {
        super(cxt, lhs, rhs);
    }

    /**
     * Backs copy(); the copying of operands and state is left to the superclass copy constructor.
     */
    private AddExpression(AddExpression src) throws TLException {
        super(src);
    }

    @Override
    protected final boolean includeScale() {
        // Fixed to false and final, so no subclass of the addition operator can change it.
        return false;
    }

    public int getClassId() {
        return CLASS_ID;
    }

    public Sequence copy() throws TLException {
        return new AddExpression(this);
    }

    @Override
    protected Sequence foldStaticSide(boolean lhs, TypedValue value, int valueType) {
        Sequence ret = null;
        Sequence other = lhs ? this.m_rhs : this.m_lhs;
        switch (valueType) {
            case 17:
            case 33:
                // For these two codes any zero is an identity. A non-zero value sets ret to this
                // rather than null, but the check below still returns this.
                ret = ((XSNumeric) value).isZero() ? other : this;
                break;
            case 18:
            case 22:
                XSNumeric num = (XSNumeric) value;
                assert (!num.isNaN()) : "NaN passed to foldStatic!";
                // Only a negative zero folds, because in floating point x + -0 equals x for every
                // x, while x + +0 would turn -0 into +0. The assert requires callers to keep NaN
                // out.
                ret = (num.isZero() && Numerics.isNeg(num)) ? other : null;
                break;
            case 16:
            case 55:
                // Zero-length durations fold; these are the only cases in the switch without a
                // break, as they end it.
                ret = Dates.durationIsZero(value) ? other : null;
        }


        // Even when a neutral value was found, the survivor replaces the sum only if its
        // occurrence indicator is -4. Any other cardinality keeps the full addition.
        if ((ret != null) && (((lhs) ? this.m_rhs : this.m_lhs).getSequenceType().getOccurrenceIndicator() == -4)) {
            return ret;
        }

        return this;
    }


    @Override
    protected void foldLiterals(XSDouble out, XSDouble left, XSDouble right) {
        Numerics.add(out, left, right);
    }


    @Override
    protected void foldLiterals(XSFloat out, XSFloat left, XSFloat right) {
        Numerics.add(out, left, right);
    }


    @Override
    protected void foldLiterals(XSDecimal out, XSDecimal left, XSDecimal right) {
        Numerics.add(out, left, right);
    }


    @Override
    protected void foldLiterals(XSInteger out, XSInteger left, XSInteger right) {
        Numerics.add(out, left, right);
    }


    @Override
    protected TypedValue foldDates(int lt, int rt)
            throws TLException {
        // Both operands must already be LiteralExpression instances, or the casts throw; their
        // values and type codes go to DynamicDispatch.addDates.
        return DynamicDispatch.addDates(((LiteralExpression) this.m_lhs).getValue(), lt, ((LiteralExpression) this.m_rhs).getValue(), rt);
    }


    @Override
    protected String getOperatorName() {
        return "+";
    }


    @Override
    protected Arithmetic.Dispatch determineResultType(ItemType lt, ItemType rt, boolean numericNarrowingAllowed, boolean forcePrecisionToSiblingType)
            throws TLException {
        assert (this.m_lhs != null);
        assert (this.m_rhs != null);
        Arithmetic.Dispatch ret = null;
        // An untyped left operand uses the dynamic dispatch only when the right side is also
        // untyped or is one of the types isLegalOperandType accepts.
        if (AnalysisTools.isUntyped(lt.getBasicType())) {
            if (!AnalysisTools.isUntyped(rt.getBasicType())) {
                if (isLegalOperandType(rt)) {
                    ret = DYNAMIC_DISPATCH;
                }
            } else {
                ret = DYNAMIC_DISPATCH;
            }
        } else if (AnalysisTools.isUntyped(rt.getBasicType())) {
            ret = DYNAMIC_DISPATCH;
        } else if ((lt.matches(BaseAtomicType.FS_NUMERIC, true)) && (rt.matches(BaseAtomicType.FS_NUMERIC, true))) {
            // The common ancestor is widened again against XS_INTEGER so that any integer-derived
            // type lands on code 33, while decimal, float and double keep their own codes and pick
            // their dispatch directly.
            ItemType commonAncestor = lt.lowestCommonAncestor(rt);

            switch (commonAncestor.lowestCommonAncestor(BaseAtomicType.XS_INTEGER).getBasicType()) {
                case 18:
                    ret = OP_NUMERIC_ADD_DOUBLE;
                    break;
                case 22:
                    ret = OP_NUMERIC_ADD_FLOAT;
                    break;
                case 17:
                    ret = OP_NUMERIC_ADD_DECIMAL;
                    break;
                case 33:
                    // When narrowing is allowed, the unwidened ancestor decides: codes 32, 51, 54,
                    // 47 and 13 use the int dispatch and report precision 32, while codes 35 and
                    // 52 use the long dispatch and report 35.
                    if (numericNarrowingAllowed) {
                        switch (commonAncestor.getBasicType()) {
                            case 32:
                            case 51:
                            case 54:
                            case 47:
                            case 13:
                                notifyOfPrecision(32);
                                ret = OP_NUMERIC_ADD_INT;
                                break;
                            case 35:
                            case 52:
                                notifyOfPrecision(35);
                                ret = OP_NUMERIC_ADD_LONG;
                                break;
                            default:
                                break;
                        }
                    }


                    // Any other integer-derived ancestor, or narrowing being disallowed, falls
                    // back to arbitrary integer addition.
                    if (ret == null) {
                        ret = OP_NUMERIC_ADD_INTEGER;
                    }
            }
        } else if (lt.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true)) {
            if (rt.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true)) {
                ret = OP_ADD_YEARMONTHDURATIONS;
            } else if (rt.matches(BaseAtomicType.XS_DATE_TIME, true)) {
                // Duration on the left, date-like value on the right: the operands are swapped so
                // the date comes first, as the dispatch entry expects.
                ret = OP_ADD_YEARMONTHDURATION_TO_DATETIME;
                flipArguments();
            } else if (rt.matches(BaseAtomicType.XS_DATE, true)) {
                ret = OP_ADD_YEARMONTHDURATION_TO_DATE;
                flipArguments();
            }
        } else if (lt.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true)) {
            if (rt.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true)) {
                ret = OP_ADD_DAYTIMEDURATIONS;
            } else if (rt.matches(BaseAtomicType.XS_DATE_TIME, true)) {
                ret = OP_ADD_DAYTIMEDURATION_TO_DATETIME;
                flipArguments();
            } else if (rt.matches(BaseAtomicType.XS_DATE, true)) {
                ret = OP_ADD_DAYTIMEDURATION_TO_DATE;
                flipArguments();
            } else if (rt.matches(BaseAtomicType.XS_TIME, true)) {
                ret = OP_ADD_DAYTIMEDURATION_TO_TIME;
                flipArguments();
            }
        } else if (lt.matches(BaseAtomicType.XS_DATE, true)) {
            if (rt.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true)) {
                ret = OP_ADD_DAYTIMEDURATION_TO_DATE;
            } else if (rt.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true)) {
                ret = OP_ADD_YEARMONTHDURATION_TO_DATE;
            }
        } else if ((lt.matches(BaseAtomicType.XS_TIME, true)) && (rt.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true))) {
            ret = OP_ADD_DAYTIMEDURATION_TO_TIME;
        } else if (lt.matches(BaseAtomicType.XS_DATE_TIME, true)) {
            if (rt.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true)) {
                ret = OP_ADD_DAYTIMEDURATION_TO_DATETIME;
            } else if (rt.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true)) {
                ret = OP_ADD_YEARMONTHDURATION_TO_DATETIME;
            }
        }


        // Forced native arithmetic overrides the numeric and dynamic dispatches chosen above with
        // the sibling's native numeric type; date and duration dispatches keep their result.
        if (forcePrecisionToSiblingType && (ret == DYNAMIC_DISPATCH
                || lt.matches(BaseAtomicType.FS_NUMERIC, true) && rt.matches(BaseAtomicType.FS_NUMERIC, true))) {
            ret = handleForcedNativeArithmetic(ret);
        }
        return ret;
    }


    @Override
    protected final Arithmetic.Dispatch useDynamicDispatch() {
        // Lets the base class fall back to run-time resolution with the same shared entry chosen
        // for untyped operands.
        return DYNAMIC_DISPATCH;
    }

    private static boolean isLegalOperandType(ItemType it) {
        // Numeric, either duration kind, date, time or dateTime; any other partner for an untyped
        // left operand leaves no dispatch.
        return (it.matches(BaseAtomicType.FS_NUMERIC, true)) || (it.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true)) || (it.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true)) || (it.matches(BaseAtomicType.XS_DATE, true)) || (it.matches(BaseAtomicType.XS_TIME, true)) || (it.matches(BaseAtomicType.XS_DATE_TIME, true));
    }

    private Arithmetic.Dispatch handleForcedNativeArithmetic(Arithmetic.Dispatch dispatch)
            throws TLException {
        int type = getNativeArithmeticType();
        Arithmetic.Dispatch newDispatch;
        switch (type) {
            case 32:
                newDispatch = OP_NUMERIC_ADD_INT;
                break;
            case 35:
                newDispatch = OP_NUMERIC_ADD_LONG;
                break;
            case 22:
                newDispatch = OP_NUMERIC_ADD_FLOAT;
                break;
            case 18:
                newDispatch = OP_NUMERIC_ADD_DOUBLE;
                break;
            // Unrecognised codes trip the assertion when assertions are enabled; otherwise they
            // silently use the int add.
            default:
                newDispatch = OP_NUMERIC_ADD_INT;
                assert (false);
        }


        // Precision is reported only when the forced type actually replaces the earlier choice, so
        // an unchanged dispatch gives no second notification.
        if (newDispatch != dispatch) {
            dispatch = newDispatch;
            notifyOfPrecision(type);
        }


        return dispatch;
    }
}
