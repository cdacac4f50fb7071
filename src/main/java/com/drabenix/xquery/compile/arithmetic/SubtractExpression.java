/*
 * Implements the XQuery subtraction operator at compile time. It chooses, from a fixed table of
 * dispatch entries, the runtime routine that subtracts the right operand from the left, and it
 * folds subtractions whose operands are known at compile time. determineResultType, an override of
 * ArithmeticExpression, maps the two operand item types to a dispatch: numeric pairs go to float,
 * double, decimal, integer, long or int routines in Numerics, date, time and duration pairs go to
 * routines in Dates, and untyped operands go to DynamicDispatch. foldStaticSide drops a
 * subtraction of a zero right operand, while the foldLiterals overloads and foldDates compute
 * constant results. The allowNativeInt and assumeNativeArithmetic flags decide whether integer
 * work is narrowed to native int or long, and whether the native type from getNativeArithmeticType
 * replaces the chosen numeric dispatch.
 */
package com.drabenix.xquery.compile.arithmetic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSYearMonthDuration;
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

/**
 * Operand order matters in every method here, because a - b and b - a differ; the left operand,
 * m_lhs, is always the one subtracted from.
 */
public class SubtractExpression extends ArithmeticExpression
{
    /**
     * Assigned once at class load from getUniqueClassId and returned by getClassId, so every
     * SubtractExpression instance reports the same id.
     */
    public static final int      CLASS_ID                                                = getUniqueClassId();
    /**
     * Holds the same text that getOperatorName returns.
     */
    public static final String   CLASS_NAME                                              = "-";

    // All the arithmetic opcodes supported by this expression, but only some of
    // these will be used, depending upon the specific type of operation we end
    // up with.
    private static final Arithmetic.Dispatch OP_NUMERIC_SUBTRACT_DOUBLE                   = new Arithmetic.Dispatch(
                                                                                       Numerics.CLASS,
                                                                                       Numerics.SUBTRACT_DOUBLE,
                                                                                       BaseAtomicType.XS_DOUBLE,
                                                                                       BaseAtomicType.XS_DOUBLE,
                                                                                       BaseAtomicType.XS_DOUBLE,
                                                                                       false);
    /**
     * In each entry the first type is the result type and the next two are the left and right
     * operand types, as the date-difference entries below show: two dates give a day-time
     * duration.
     */
    private static final Arithmetic.Dispatch OP_NUMERIC_SUBTRACT_FLOAT                    = new Arithmetic.Dispatch(
                                                                                       Numerics.CLASS,
                                                                                       Numerics.SUBTRACT_FLOAT,
                                                                                       BaseAtomicType.XS_FLOAT,
                                                                                       BaseAtomicType.XS_FLOAT,
                                                                                       BaseAtomicType.XS_FLOAT,
                                                                                       false);
    private static final Arithmetic.Dispatch OP_NUMERIC_SUBTRACT_DECIMAL                  = new Arithmetic.Dispatch(
                                                                                       Numerics.CLASS,
                                                                                       Numerics.SUBTRACT_DECIMAL,
                                                                                       BaseAtomicType.XS_DECIMAL,
                                                                                       BaseAtomicType.XS_DECIMAL,
                                                                                       BaseAtomicType.XS_DECIMAL,
                                                                                       false);
    private static final Arithmetic.Dispatch OP_NUMERIC_SUBTRACT_INTEGER                  = new Arithmetic.Dispatch(
                                                                                       Numerics.CLASS,
                                                                                       Numerics.SUBTRACT_INTEGER,
                                                                                       BaseAtomicType.XS_INTEGER,
                                                                                       BaseAtomicType.XS_INTEGER,
                                                                                       BaseAtomicType.XS_INTEGER,
                                                                                       false);
    /**
     * Both operands and the result share one duration type; a mixed pair of durations has no
     * entry.
     */
    private static final Arithmetic.Dispatch OP_SUBTRACT_YEARMONTHDURATIONS      = new Arithmetic.Dispatch(
                                                                                       Dates.CLASS,
                                                                                       Dates.SUBTRACT_YMDS,
                                                                                       BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                                                                                       BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                                                                                       BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                                                                                       false);
    private static final Arithmetic.Dispatch OP_SUBTRACT_DAYTIMEDURATIONS         = new Arithmetic.Dispatch(
                                                                                       Dates.CLASS,
                                                                                       Dates.SUBTRACT_DTDS,
                                                                                       BaseAtomicType.XDT_DAY_TIME_DURATION,
                                                                                       BaseAtomicType.XDT_DAY_TIME_DURATION,
                                                                                       BaseAtomicType.XDT_DAY_TIME_DURATION,
                                                                                       false);
    /**
     * Each duration-from-date entry keeps the left operand's type as its result type, so dateTime
     * minus a duration is again a dateTime.
     */
    private static final Arithmetic.Dispatch OP_SUBTRACT_YEARMONTHDURATION_FROM_DATETIME = new Arithmetic.Dispatch(
                                                                                       Dates.CLASS,
                                                                                       Dates.SUBTRACT_DATETIME_YMD,
                                                                                       BaseAtomicType.XS_DATE_TIME,
                                                                                       BaseAtomicType.XS_DATE_TIME,
                                                                                       BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                                                                                       false);
    private static final Arithmetic.Dispatch OP_SUBTRACT_YEARMONTHDURATION_FROM_DATE     = new Arithmetic.Dispatch(
                                                                                       Dates.CLASS,
                                                                                       Dates.SUBTRACT_DATE_YMD,
                                                                                       BaseAtomicType.XS_DATE, 
                                                                                       BaseAtomicType.XS_DATE,
                                                                                       BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                                                                                       false);
    private static final Arithmetic.Dispatch OP_SUBTRACT_DAYTIMEDURATION_FROM_DATETIME    = new Arithmetic.Dispatch(
                                                                                       Dates.CLASS,
                                                                                       Dates.SUBTRACT_DATETIME_DTD,
                                                                                       BaseAtomicType.XS_DATE_TIME,
                                                                                       BaseAtomicType.XS_DATE_TIME,
                                                                                       BaseAtomicType.XDT_DAY_TIME_DURATION,
                                                                                       false);
    private static final Arithmetic.Dispatch OP_SUBTRACT_DAYTIMEDURATION_FROM_DATE        = new Arithmetic.Dispatch(
                                                                                       Dates.CLASS,
                                                                                       Dates.SUBTRACT_DATE_DTD,
                                                                                       BaseAtomicType.XS_DATE,
                                                                                       BaseAtomicType.XS_DATE,
                                                                                       BaseAtomicType.XDT_DAY_TIME_DURATION,
                                                                                       false);
    private static final Arithmetic.Dispatch OP_SUBTRACT_DAYTIMEDURATION_FROM_TIME        = new Arithmetic.Dispatch(
                                                                                       Dates.CLASS,
                                                                                       Dates.SUBTRACT_TIME_DTD,
                                                                                       BaseAtomicType.XS_TIME,
                                                                                       BaseAtomicType.XS_TIME,
                                                                                       BaseAtomicType.XDT_DAY_TIME_DURATION,
                                                                                       false);
    /**
     * Date minus date gives a day-time duration here, whereas foldDates can produce a year-month
     * duration instead when the sequence type asks for one.
     */
    private static final Arithmetic.Dispatch OP_SUBTRACT_DATES                             = new Arithmetic.Dispatch(
                                                                                       Dates.CLASS,
                                                                                       Dates.SUBTRACT_DATES_DTD,
                                                                                       BaseAtomicType.XDT_DAY_TIME_DURATION,
                                                                                       BaseAtomicType.XS_DATE,
                                                                                       BaseAtomicType.XS_DATE,
                                                                                       false);
    private static final Arithmetic.Dispatch OP_SUBTRACT_DATETIMES                    = new Arithmetic.Dispatch(
                                                                                       Dates.CLASS,
                                                                                       Dates.SUBTRACT_DATETIMES_DTD,
                                                                                       BaseAtomicType.XDT_DAY_TIME_DURATION,
                                                                                       BaseAtomicType.XS_DATE_TIME,
                                                                                       BaseAtomicType.XS_DATE_TIME,
                                                                                       false);
    private static final Arithmetic.Dispatch OP_SUBTRACT_TIMES                             = new Arithmetic.Dispatch(
                                                                                       Dates.CLASS,
                                                                                       Dates.SUBTRACT_TIMES,
                                                                                       BaseAtomicType.XDT_DAY_TIME_DURATION,
                                                                                       BaseAtomicType.XS_TIME,
                                                                                       BaseAtomicType.XS_TIME,
                                                                                       false);
    /**
     * All three types are untyped atomic, so this entry carries no fixed operand or result type;
     * it is selected whenever either operand is untyped.
     */
    private static final Arithmetic.Dispatch DYNAMIC_DISPATCH                             = new Arithmetic.Dispatch(
                                                                                       DynamicDispatch.CLASS,
                                                                                       DynamicDispatch.SUBTRACT,
                                                                                       BaseAtomicType.XDT_UNTYPED_ATOMIC,
                                                                                       BaseAtomicType.XDT_UNTYPED_ATOMIC,
                                                                                       BaseAtomicType.XDT_UNTYPED_ATOMIC,
                                                                                       false);
    /**
     * The long and int entries take integer operands but declare a narrower result type. They are
     * selected only when allowNativeInt narrows an integer pair or when native arithmetic is
     * forced.
     */
    private static final Arithmetic.Dispatch OP_NUMERIC_SUBTRACT_LONG              = new Arithmetic.Dispatch(
                                                                                       Numerics.CLASS,
                                                                                       Numerics.SUBTRACT_LONG,
                                                                                       BaseAtomicType.XS_LONG,
                                                                                       BaseAtomicType.XS_INTEGER,
                                                                                       BaseAtomicType.XS_INTEGER,
                                                                                       false);
    private static final Arithmetic.Dispatch OP_NUMERIC_SUBTRACT_INT                = new Arithmetic.Dispatch(
                                                                                       Numerics.CLASS,
                                                                                       Numerics.SUBTRACT_INT,
                                                                                       BaseAtomicType.XS_INT,
                                                                                       BaseAtomicType.XS_INTEGER,
                                                                                       BaseAtomicType.XS_INTEGER,
                                                                                       false);

    /**
     * Sets no operands itself; m_lhs and m_rhs must be assigned before determineResultType or
     * foldDates run, since both read them.
     */
    public SubtractExpression()
    {
    }

    /**
     * lhs is the value subtracted from and rhs the value subtracted; swapping them negates the
     * result.
     */
    public SubtractExpression(XQueryExpression parent, Sequence lhs, Sequence rhs)
    {
        super(parent, lhs, rhs);
    }

    /**
     * Private, so copies can only be made through copy().
     */
    private SubtractExpression(SubtractExpression original) throws TLException
    {
        super(original);
    }

    /**
     * Test whether this expression supports the definition of scale for a
     * result.
     * 
     * @return True if the scale attribute is useful.
     */
    protected final boolean includeScale()
    {
        // Returning false for every instance means subtraction never asks for a scale attribute on
        // its result.
        return false;
    }

    /**
     * @see com.drabenix.xquery.compile.Sequence#copy()
     */
    public Sequence copy() throws TLException
    {
        // Builds the copy through the private copy constructor, which passes this instance to the
        // base class.
        return new SubtractExpression(this);
    }

    /**
     * @see com.drabenix.xquery.compile.ArithmeticExpression#foldStaticSide(boolean,
     *      com.drabenix.xml.types.TypedValue, int)
     */
    protected Sequence foldStaticSide(boolean lhsIsStatic,
            TypedValue staticValue, int staticValueType)
    {
        // Only a zero on the right-hand side is an identity for subtraction.
        if (!lhsIsStatic)
        {
            // Stays false for any static type id not listed below, so only the listed ids can ever
            // be dropped as identities.
            boolean identity = false;
            switch (staticValueType)
            {
                // These two ids are tested with Dates.durationIsZero rather than by a numeric
                // check.
                case 16:
                case 55:
                    identity = Dates.durationIsZero(staticValue);
                    break;
                // These ids are cast to XSNumeric, and any zero counts as an identity with no sign
                // test.
                case 17:
                case 33:
                    identity = ((XSNumeric)staticValue).isZero();
                    break;
                case 18:
                case 22:
                    {
                        // A negative zero is not an identity for floating point.
                        XSNumeric value = (XSNumeric)staticValue;
                        // Callers must not pass NaN; the assert checks this only when assertions
                        // are enabled.
                        assert !value.isNaN() : "NaN passed to foldStatic!";
                        // Example: a static right side of 0.0 gives identity true, so $x - 0.0 can
                        // fold to $x; -0.0 makes isNeg true, so the subtraction is kept.
                        identity = value.isZero() && !Numerics.isNeg(value);
                        break;
                    }
            }
            // Don't shortcut if the other side may be EMPTY. Although the
            // result would be the same in most cases, this one unusual override
            // of the semantic would be rather subtle to understand and
            // maintain. Besides, the cleanup cost is fairly small.
            if (identity && m_lhs.getSequenceType().getOccurrenceIndicator() == -4)
            {
                // a - 0 = a
                return m_lhs;
            }
        }
        // Returning this means nothing was folded. That happens for a static left side, a non-zero
        // right side, or a left operand whose occurrence indicator is not -4.
        return this;
    }

    /**
     * @see com.drabenix.xquery.compile.ArithmeticExpression#foldLiterals(com.drabenix.xml.types.XSDouble,
     *      com.drabenix.xml.types.XSDouble, com.drabenix.xml.types.XSDouble)
     */
    protected void foldLiterals(XSDouble result, XSDouble lhsVal,
            XSDouble rhsVal)
    {
        // Writes lhsVal minus rhsVal into the caller's result object instead of returning a new
        // value; the argument order must stay lhs then rhs because subtraction does not commute.
        Numerics.subtract(result, lhsVal, rhsVal);
    }

    /**
     * @see com.drabenix.xquery.compile.ArithmeticExpression#foldLiterals(com.drabenix.xml.types.XSFloat,
     *      com.drabenix.xml.types.XSFloat, com.drabenix.xml.types.XSFloat)
     */
    protected void foldLiterals(XSFloat result, XSFloat lhsVal, XSFloat rhsVal)
    {
        // The float overload follows the same pattern: result receives lhsVal minus rhsVal.
        Numerics.subtract(result, lhsVal, rhsVal);
    }

    /**
     * @see com.drabenix.xquery.compile.ArithmeticExpression#foldLiterals(com.drabenix.xml.types.XSDecimal,
     *      com.drabenix.xml.types.XSDecimal, com.drabenix.xml.types.XSDecimal)
     */
    protected void foldLiterals(XSDecimal result, XSDecimal lhsVal,
            XSDecimal rhsVal)
    {
        // The decimal overload follows the same pattern, with result filled in place.
        Numerics.subtract(result, lhsVal, rhsVal);
    }

    /**
     * @see com.drabenix.xquery.compile.ArithmeticExpression#foldLiterals(com.drabenix.xml.types.XSInteger,
     *      com.drabenix.xml.types.XSInteger, com.drabenix.xml.types.XSInteger)
     */
    protected void foldLiterals(XSInteger result, XSInteger lhsVal,
            XSInteger rhsVal)
    {
        // The integer overload follows the same pattern, with result filled in place.
        Numerics.subtract(result, lhsVal, rhsVal);
    }

    /**
     * @see com.drabenix.xquery.compile.ArithmeticExpression#getOperatorName()
     */
    protected String getOperatorName()
    {
        // Returns the same text as CLASS_NAME.
        return "-";
    }

    /**
     * Returns the unique class identifier of this expression.
     */
    public int getClassId()
    {
        // Every instance returns the single id fixed when the class loaded.
        return SubtractExpression.CLASS_ID;
    }

    /**
     * Compute the value of this expression where its operands are both dates,
     * times, or durations.
     * 
     * @param lhsType The type identifier of the left-hand operand.
     * @param rhsType The type identifier of the right-hand operand.
     * @throws TLException
     * @return The result of subtracting the right-hand operand from the left.
     */
    protected TypedValue foldDates(int lhsType, int rhsType) throws TLException
    {
        // Both operands must be LiteralExpression instances here; any other operand makes these
        // casts throw ClassCastException.
        TypedValue lhsVal = ((LiteralExpression)m_lhs)
                .getValue();
        TypedValue rhsVal = ((LiteralExpression)m_rhs)
                .getValue();
        TypedValue result;
        // Two dates or two dateTimes are folded here, producing the duration
        // type the sequence type asks for; everything else goes through the
        // dynamic dispatch.
        if ((m_sequenceType == null) || (lhsType != rhsType))
        {
            // Covers a missing sequence type and mixed operand ids, for example lhsType 14 with
            // rhsType 15, and leaves the result to DynamicDispatch.subtractDates.
            result = DynamicDispatch.subtractDates(lhsVal, lhsType, rhsVal,
                    rhsType);
        }
        else
        {
            switch (rhsType)
            {
                // Id 14 casts both values to XSDate, so it must only arrive with values of that
                // class.
                case 14:
                    // Date - Date = Duration
                    if (m_sequenceType.matchesItemType(
                            BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
                    {
                        // A fresh result object is created on each call and filled in by
                        // Dates.subtract; only the sequence type decides between the year-month
                        // and day-time result class.
                        XSYearMonthDuration cachedResult=new XSYearMonthDuration();
                        Dates.subtract(cachedResult,
                                (XSDate)lhsVal, (XSDate)rhsVal);
                        result = cachedResult;
                    }
                    else
                    {
                        // Any sequence type that does not match a year-month duration gets a
                        // day-time duration, including one that matches neither duration type.
                        XSDayTimeDuration cachedResult=new XSDayTimeDuration();
                        Dates.subtract(cachedResult,
                                (XSDate)lhsVal, (XSDate)rhsVal);
                        result = cachedResult;
                    }
                    break;
                // Id 15 casts both values to XSDateTime and otherwise mirrors the case above.
                case 15:
                    // DateTime - DateTime = Duration
                    if (m_sequenceType.matchesItemType(
                            BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
                    {
                        XSYearMonthDuration cachedResult=new XSYearMonthDuration();
                        Dates.subtract(cachedResult,
                                (XSDateTime)lhsVal, (XSDateTime)rhsVal);
                        result = cachedResult;
                    }
                    else
                    {
                        XSDayTimeDuration cachedResult=new XSDayTimeDuration();
                        Dates.subtract(cachedResult,
                                (XSDateTime)lhsVal, (XSDateTime)rhsVal);
                        result = cachedResult;
                    }
                    break;
                // Equal ids other than 14 and 15, for example two operands of id 16, also go
                // through the dynamic path.
                default:
                    result = DynamicDispatch.subtractDates(lhsVal, lhsType,
                            rhsVal, rhsType);
            }
        }
        return result;
    }

    /**
     * @see com.drabenix.xquery.compile.ArithmeticExpression#useDynamicDispatch()
     */
    final protected Arithmetic.Dispatch useDynamicDispatch()
    {
        // Every untyped route in determineResultType uses this same constant, so the identity
        // comparison with DYNAMIC_DISPATCH before forcing native arithmetic stays valid.
        return DYNAMIC_DISPATCH;
    }



    /**
     * @see com.drabenix.xquery.compile.ArithmeticExpression#determineResultType(com.drabenix.xquery.compile.types.ItemType,
     *      com.drabenix.xquery.compile.types.ItemType, boolean , boolean)
     */
    protected Arithmetic.Dispatch determineResultType(ItemType lhsType, ItemType rhsType, boolean allowNativeInt, boolean assumeNativeArithmetic)
            throws TLException
    {
        // Both operands must be set before a dispatch is chosen; these asserts check this only
        // when assertions are enabled.
        assert m_lhs != null : "DivideExpression::determineResultType(): m_lhs is null.";
        assert m_rhs != null : "DivideExpression::determineResultType(): m_rhs is null.";
        // Stays null when no branch below accepts the pair, for example a duration minus a date, a
        // year-month minus a day-time duration, or a time minus a year-month duration; null is
        // returned unchanged.
        Arithmetic.Dispatch arithmeticDispatch = null;
        
        // Holds the reduced common type id first and, on the native-int path, the unreduced common
        // type id afterwards.
        int typeId;

        // Both untyped, propagate untyped. This handles the case where one side
        // is EMPTY.
        if (AnalysisTools.isUntyped(lhsType.getBasicType()))
        {
            // An untyped left operand with a typed right operand passes only if isLegalOperandType
            // accepts the right type; otherwise the dispatch stays null. The untyped-right branch
            // below runs no such check on the left type.
            if (!AnalysisTools.isUntyped(rhsType.getBasicType()))
            {
                // Propagate the untyped values if possible.
                if (isLegalOperandType(rhsType))
                {
                    arithmeticDispatch = DYNAMIC_DISPATCH;
                }
            }
            else
            // Other side definitely untyped. Can just keep going.
            {
                arithmeticDispatch = DYNAMIC_DISPATCH;
            }
        }
        else if (AnalysisTools.isUntyped(rhsType.getBasicType()))
        {
            // Only the right-hand side is untyped.
            arithmeticDispatch = DYNAMIC_DISPATCH;
        }
        else
        {
            // Arithmetic between two numeric types.
            if (lhsType.matches(BaseAtomicType.FS_NUMERIC, true) &&
                    rhsType.matches(BaseAtomicType.FS_NUMERIC, true))
            {   // Compute the proper dispatch based upon the types of the arguments.
            	// lowestCommonAncestor gives the most specific type both operands share, so a
            	// mixed numeric pair gets one dispatch that covers both.
            	ItemType commonNumericType = lhsType.lowestCommonAncestor(rhsType);
                // Reduce anything that is no larger than an integer to be an integer.
            	typeId = commonNumericType.lowestCommonAncestor(BaseAtomicType.XS_INTEGER).getBasicType();
                // Only four reduced ids have cases; any other reduced id leaves the dispatch null,
                // though forced native arithmetic below may still replace it.
                switch (typeId)
                {
                    case 22:
                        arithmeticDispatch = OP_NUMERIC_SUBTRACT_FLOAT;
                        break;
                    case 18:
                        arithmeticDispatch = OP_NUMERIC_SUBTRACT_DOUBLE;
                        break;
                    case 17:
                        arithmeticDispatch = OP_NUMERIC_SUBTRACT_DECIMAL;
                        break;
                    case 33:
                        // With allowNativeInt set, the unreduced common type decides. Ids 13, 32,
                        // 47, 51 and 54 take the int routine and report precision 32, ids 35 and
                        // 52 take the long routine and report 35, and any other id falls through.
                        // Example: a common id of 52 gives OP_NUMERIC_SUBTRACT_LONG, and with
                        // allowNativeInt false the same pair gives OP_NUMERIC_SUBTRACT_INTEGER.
                        if (allowNativeInt)
                        {
            			typeId = commonNumericType.getBasicType();
                        	switch(typeId)
                        	{
                        		// Types that fit in a native int.
                        		case 13:
                        		case 32:
                        		case 47:
                        		case 51:
                        		case 54:
                        			notifyOfPrecision(32);
                        			arithmeticDispatch = OP_NUMERIC_SUBTRACT_INT;
                        			break;
                        		// Types that fit in a native long.
                        		case 35:
                        		case 52:
                        			notifyOfPrecision(35);
                        			arithmeticDispatch = OP_NUMERIC_SUBTRACT_LONG;
                        			break;
                        		default:
                        			break;
                        	}
                        }
                        // Applies both when allowNativeInt is false and when the common type id is
                        // not in either native list.
                        if (arithmeticDispatch == null)
                        {
                            arithmeticDispatch = OP_NUMERIC_SUBTRACT_INTEGER;
                        }
                        break;
                }
            }
            else if (lhsType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true) &&
                    rhsType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
            {
                // Both sides must be year-month durations; a year-month minus a day-time duration
                // fails both duration tests and, because its left side is not a date, dateTime or
                // time, it gets no dispatch.
                arithmeticDispatch = OP_SUBTRACT_YEARMONTHDURATIONS;
            }
            else if (lhsType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true) && rhsType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true))
            {
                arithmeticDispatch = OP_SUBTRACT_DAYTIMEDURATIONS;
            }
            else if (lhsType.matches(BaseAtomicType.XS_DATE, true))
            {
                // A date on the left accepts a date, a year-month duration or a day-time duration
                // on the right; any other right type, such as a dateTime or a time, leaves the
                // dispatch null.
                if (rhsType.matches(BaseAtomicType.XS_DATE, true))
                {
                    arithmeticDispatch = OP_SUBTRACT_DATES;
                }
                else if (rhsType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
                {
                    arithmeticDispatch = OP_SUBTRACT_YEARMONTHDURATION_FROM_DATE;
                }
                else if (rhsType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true))
                {
                    arithmeticDispatch = OP_SUBTRACT_DAYTIMEDURATION_FROM_DATE;
                }
            }
            else if (lhsType.matches(BaseAtomicType.XS_DATE_TIME, true))
            {
                // Offers the same three choices as the date branch, with dateTime in place of
                // date.
                if (rhsType.matches(BaseAtomicType.XS_DATE_TIME, true))
                {
                    arithmeticDispatch = OP_SUBTRACT_DATETIMES;
                }
                else if (rhsType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
                {
                    arithmeticDispatch = OP_SUBTRACT_YEARMONTHDURATION_FROM_DATETIME;
                }
                else if (rhsType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true))
                {
                    arithmeticDispatch = OP_SUBTRACT_DAYTIMEDURATION_FROM_DATETIME;
                }
            }
            else if (lhsType.matches(BaseAtomicType.XS_TIME, true))
            {
                // A time on the left only accepts another time or a day-time duration on the
                // right.
                if (rhsType.matches(BaseAtomicType.XS_TIME, true))
                {
                    arithmeticDispatch = OP_SUBTRACT_TIMES;
                }
                else if (rhsType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true))
                {
                    arithmeticDispatch = OP_SUBTRACT_DAYTIMEDURATION_FROM_TIME;
                }
            }
        }
        // The inner && binds tighter than ||, so native arithmetic is forced for a dynamic
        // dispatch or for any numeric pair, and both cases require assumeNativeArithmetic.
        if (assumeNativeArithmetic && (arithmeticDispatch == DYNAMIC_DISPATCH
                || lhsType.matches(BaseAtomicType.FS_NUMERIC, true) && rhsType.matches(BaseAtomicType.FS_NUMERIC, true)))
        {
        	// Forced native arithmetic overrides a numeric or dynamic dispatch chosen above; a date
        	// or duration dispatch and a null result for an unsupported pair of types stay.
        	arithmeticDispatch = handleForcedNativeArithmetic(arithmeticDispatch);
        }
        return arithmeticDispatch;
    }

	/**
	 * Used only when the left operand is untyped. It accepts exactly the types that the typed
	 * branches of determineResultType can take as a right operand: numeric, both durations, date,
	 * time and dateTime.
	 */
	private static boolean isLegalOperandType(ItemType t)
	{
		return t.matches(BaseAtomicType.FS_NUMERIC, true) || 
		t.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true) || 
		t.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true) ||
		t.matches(BaseAtomicType.XS_DATE, true) ||
		t.matches(BaseAtomicType.XS_TIME, true) ||
		t.matches(BaseAtomicType.XS_DATE_TIME, true);
	}

	/**
	 * Picks the dispatch for the type reported by getNativeArithmeticType without looking at the
	 * operand types, and reports precision only when that changes the dispatch passed in.
	 */
	private Arithmetic.Dispatch handleForcedNativeArithmetic(Arithmetic.Dispatch arithmeticDispatch) 
	throws TLException
	{
		Arithmetic.Dispatch thisArithmeticDispatch;
        int typeId=getNativeArithmeticType();
		switch(typeId)
		{
			// Only these four ids map to native routines, and each one selects a dispatch whose
			// declared result type matches it.
			case 22:
				thisArithmeticDispatch = OP_NUMERIC_SUBTRACT_FLOAT;
				break;
			case 18:
				thisArithmeticDispatch = OP_NUMERIC_SUBTRACT_DOUBLE;
				break;
			case 32:
				thisArithmeticDispatch = OP_NUMERIC_SUBTRACT_INT;
				break;
			case 35:
				thisArithmeticDispatch = OP_NUMERIC_SUBTRACT_LONG;
				break;
			default:
				assert(false); // Shouldn't get here; falls back to native int arithmetic.
				thisArithmeticDispatch = OP_NUMERIC_SUBTRACT_INT;
        }
		// Example: if determineResultType already chose OP_NUMERIC_SUBTRACT_INT and reported
		// precision 32, a native type of 32 adds no second report; a native type of 35 switches to
		// OP_NUMERIC_SUBTRACT_LONG and reports 35.
		if (thisArithmeticDispatch != arithmeticDispatch)
		{
			arithmeticDispatch = thisArithmeticDispatch;
			notifyOfPrecision(typeId);
		}
		// A DYNAMIC_DISPATCH or null argument is always replaced, since neither equals one of the
		// four native entries.
		return arithmeticDispatch;
	}
}
