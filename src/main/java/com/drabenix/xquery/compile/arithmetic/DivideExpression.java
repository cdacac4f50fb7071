/*
 * Compiles the XQuery div operator as a node holding a left and a right operand sequence. simplify
 * simplifies both operands and then hands off to the inherited default simplification.
 * Divide-specific folding comes from overrides of the ArithmeticExpression hooks: foldStaticSide
 * for one constant operand, foldLiterals for numeric literal pairs, and foldDates for duration
 * literals. determineResultType maps the operand item types to one of the static
 * Arithmetic.Dispatch descriptors at the end of the class, using runtime dispatch whenever either
 * side is untyped.
 */
package com.drabenix.xquery.compile.arithmetic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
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
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.DynamicDispatch;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Arithmetic;

public class DivideExpression extends ArithmeticExpression
{
    /**
     * Class identifier drawn from getUniqueClassId when the class loads; getClassId returns it for
     * every instance.
     */
    static public final int CLASS_ID = getUniqueClassId();
    /**
     * Operator text returned by getOperatorName.
     */
    static public final String CLASS_NAME = "div";

    public DivideExpression()
    {
    }
    public DivideExpression (XQueryExpression source,
                             Sequence lhs,
                             Sequence rhs)
        {
            super (source, lhs, rhs);
        }

    /**
     * Copy constructor used only by copy(); the superclass constructor does the copying.
     */
    private DivideExpression (DivideExpression source)
        throws TLException
    {
        super(source);
    }

    public Sequence simplify ()
        throws TLException
    {
        assert (m_lhs != null && m_rhs != null):
            "Divide Epression has a null side.";

        // Operands are simplified before this node, so the default pass works on their simplified
        // forms.
        simplifySides();
        return simplifyDefault();
    }

	/**
	 * @see com.drabenix.xquery.compile.ArithmeticExpression#includeScale()
	 */
	protected final boolean includeScale() { return true; }

    /**
     * @param type
     * @return whether the type is numeric or a day/time or year/month duration
     */
    private static boolean isLegalOperandType (ItemType type)
    {
        // Used only when the left operand is untyped and the right is typed, to decide whether
        // runtime dispatch is possible at all.
        return (type.matches(BaseAtomicType.FS_NUMERIC, true) ||
                type.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true) ||
                type.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true));
    } // isLegalOperandType ()

    public Sequence copy ()
        throws TLException
    {
        return new DivideExpression (this);
    }

	/**
	 * left tells which operand is the constant, and staticMemberValue is its value. The method
	 * returns the surviving operand when the division can be dropped, and otherwise returns this
	 * unchanged.
	 */
	protected Sequence foldStaticSide (boolean left,
									   TypedValue staticMemberValue,
									   int staticPrimitiveTypeIndex)
		throws TLException
	{
		Sequence replacementExpr = null;

		// The numeric branch handles a constant divisor of one or zero and a constant zero
		// dividend; any other numeric constant leaves the expression as it is.
		if (AnalysisTools.isNumeric(staticPrimitiveTypeIndex, StaticContext.getInstance()))
		{
			XSNumeric value = (XSNumeric)staticMemberValue;

			if (!left)
			{
				// A divisor equal to ONE makes the division an identity, so $x div 1 is replaced
				// by $x.
				if (Numerics.compare(ONE, value) == 0)
				{
					replacementExpr = m_lhs;
				}
				// A zero divisor is an error when the operands are promoted to a decimal (or the
				// dividend is a duration); a double or float dividend gives INF or NaN at run time.
				else if (value.isZero() &&
						 ((AnalysisTools.conformDataType(
						  		m_sequenceType.getItemType().getBasicType(),
						  		17,
						  		StaticContext.getInstance())) ||
						  (AnalysisTools.conformDataType(
						  		m_sequenceType.getItemType().getBasicType(),
						  		19,
						  		StaticContext.getInstance()))))
				{
					// Reports the error through the static context; replacementExpr stays null, so
					// the expression itself is kept.
					StaticContext.getInstance().error(
						 StaticException.divisionByZero (null, this.toString()));
				}
			}
			else
			{
				// A zero dividend folds to itself, except for a floating point division (0 div x
				// may be -0 or NaN).
				if (value.isZero() &&
					((m_sequenceType.getItemType().getBasicType() != 22) &&
					 (m_sequenceType.getItemType().getBasicType() != 18)))
				{
					// For a zero dividend such as 0 div $x, the zero literal on the left becomes
					// the replacement.
					replacementExpr = m_lhs;
				}
			}
		}
		else if (m_sequenceType.matchesItemType(BaseAtomicType.XS_DURATION, true))
		{
			// When the result type matches a duration and the constant side is a zero duration,
			// the left operand is the candidate replacement.
			if (Dates.durationIsZero(staticMemberValue))
				replacementExpr = m_lhs;
		}

		// We can't just return the folded expression (than the normal value), because
		// the other side of the division might be a non-single expression which has
		// to be evaluated, i.e., the original meaning would change if the value
		// substituted for the arithmetic expression corresponded to side with a
		// non-single member.
		if ((replacementExpr != null) &&
			((left ? m_rhs : m_lhs).getSequenceType().getOccurrenceIndicator() ==
			 -4))
		{
			return replacementExpr;
		}

		// Reached when nothing folded or when the other operand's occurrence indicator blocks the
		// replacement.
		return this;
	} // foldStaticSide()

	protected void foldLiterals (XSDouble result,
							     XSDouble lhs,
								 XSDouble rhs)
	{
		// Folds two double literals into result in place through Numerics.divide; the caller
		// supplies the result object.
		Numerics.divide (result, lhs, rhs, 0);
	}

	protected void foldLiterals (XSFloat result,
							     XSFloat lhs,
								 XSFloat rhs)
	{
		// Float counterpart of the double fold above, also writing into result.
		Numerics.divide (result, lhs, rhs, 0);
	}
	
    /**
     * Decimal division is not folded statically; the result is left empty.
     */
	protected void foldLiterals (XSDecimal result,
							     XSDecimal lhs,
								 XSDecimal rhs)
		throws TLException
	{
		// Leaving result empty marks the literal pair as unfolded, so decimal division keeps its
		// runtime evaluation.
		result.makeEmpty();
	}

	protected void foldLiterals (XSInteger result,
								 XSInteger lhs,
								 XSInteger rhs)
		throws StaticException
	{
		assert (false):
			"See comment in source.";
	}

	/**
	 * @see com.drabenix.xquery.compile.ArithmeticExpression#getOperatorName()
	 */
	protected String getOperatorName ()
	{
		return CLASS_NAME;
	}

	public int getClassId ()
	{
		return CLASS_ID;
	}

	public boolean isStatic()
	{
		// Always false, whatever the operands are.
		return false;
	}

	/**
	 * Receives the basic type indices of both sides and casts both m_lhs and m_rhs to
	 * LiteralExpression, so it must only be called when both operands are literals. A folded value
	 * is returned only for the index pairs listed; any other pair gives null.
	 */
	protected TypedValue foldDates (int lhsBasicTypeIndex,
									int rhsBasicTypeIndex)
        throws TLException
	{
		TypedValue result = null;

		switch (lhsBasicTypeIndex)
		{
			case 16:
				if ((rhsBasicTypeIndex == 17) ||
					(rhsBasicTypeIndex == 33))
				{
					result = new XSDayTimeDuration();

					// Duration divided by a decimal-kind divisor passes the static context's
					// significant-digit setting so that the quotient's precision is bounded.
					Dates.divide ((XSDayTimeDuration)result,
								  (XSDayTimeDuration)((LiteralExpression)m_lhs).getValue(),
								  (XSDecimal)((LiteralExpression)m_rhs).getValue(),
								  StaticContext.getInstance().getSignificantDigits());
				}
				else if (rhsBasicTypeIndex == 18)
				{
					result = new XSDayTimeDuration();

					// The double-divisor overload of Dates.divide takes no precision argument.
					Dates.divide ((XSDayTimeDuration)result,
								  (XSDayTimeDuration)((LiteralExpression)m_lhs).getValue(),
								  (XSDouble)((LiteralExpression)m_rhs).getValue());
				}
				else if (rhsBasicTypeIndex == 16)
				{
					// Dividing a duration by a duration of the same index is not folded; an empty
					// decimal is returned as the result, as decimal foldLiterals does.
					result = new XSDecimal();
					result.makeEmpty();
				}
			break;

			case 55:
				if ((rhsBasicTypeIndex == 17) ||
					(rhsBasicTypeIndex == 33))
				{
					// Same three-way split as the block above, built on the year/month duration
					// type.
					result = new XSYearMonthDuration();

					Dates.divide ((XSYearMonthDuration)result,
								  (XSYearMonthDuration)((LiteralExpression)m_lhs).getValue(),
								  (XSDecimal)((LiteralExpression)m_rhs).getValue(),
								  StaticContext.getInstance().getSignificantDigits());
				}
				else if (rhsBasicTypeIndex == 18)
				{
					result = new XSYearMonthDuration();

					Dates.divide ((XSYearMonthDuration)result,
								  (XSYearMonthDuration)((LiteralExpression)m_lhs).getValue(),
								  (XSDouble)((LiteralExpression)m_rhs).getValue());
				}
				else if (rhsBasicTypeIndex == 55)
				{
					// The ratio of two year/month durations is likewise left as an empty decimal.
					result = new XSDecimal();
					result.makeEmpty();
				}
			break;
		}

		// Null when the left index matches neither case or the right index fits no branch.
		return result;
	} // foldDates ()

	/**
	 * @see com.drabenix.xquery.compile.ArithmeticExpression#useDynamicDispatch()
	 */
	protected final Arithmetic.Dispatch useDynamicDispatch ()
	{
		// Returns the runtime-dispatch descriptor built below.
		return DYNAMIC_DISPATCH;
	} // useDynamicDispatch()

	/**
	 * @param lhs
	 * @param rhs
	 * @param requireLowestCommonAncestor
	 * @param isForcingEnabled
	 * @return the dispatch
	 */
	protected Arithmetic.Dispatch determineResultType (ItemType lhs,
							   ItemType rhs,
							   boolean requireLowestCommonAncestor,
							   boolean isForcingEnabled)
											   {
	    // Both operands must be set, because the caller provides only their item types.
	    assert (m_lhs != null);
	    assert (m_rhs != null);
	    
	    boolean isLhsNumeric = lhs.matches(BaseAtomicType.FS_NUMERIC, true);
	    boolean isRhsNumeric = rhs.matches(BaseAtomicType.FS_NUMERIC, true);
	    
	    boolean isArithmetic = false;
	    Arithmetic.Dispatch dispatch = null;
	    
	    // Untyped checks come before the numeric and duration checks, so an untyped operand on
	    // either side always selects runtime dispatch if any descriptor is chosen.
	    if (AnalysisTools.isUntyped(lhs.getBasicType()))
	    {
	        // Untyped left operand with a typed right operand: dispatch at
	        // runtime if the right operand type can be divided.
	        if (!AnalysisTools.isUntyped(rhs.getBasicType()))
	        {
	            // An untyped left operand beside a right operand that is neither numeric nor a
	            // duration leaves dispatch null.
	            if (isLegalOperandType(rhs))
	            {
	                isArithmetic = true;
	                dispatch = DivideExpression.DYNAMIC_DISPATCH;
	            }
	        }
	        
	        // Both operands untyped: dispatch at runtime.
	        else
	        {
	            isArithmetic = true;
	            dispatch = DivideExpression.DYNAMIC_DISPATCH;
	        }
	    }
	    else if (AnalysisTools.isUntyped(rhs.getBasicType()))
	    {
	        // Untyped right operand: dispatch at runtime.
	        isArithmetic = true;
	        dispatch = DivideExpression.DYNAMIC_DISPATCH;
	    }
	    else if (isLhsNumeric && isRhsNumeric)
	    {
	        isArithmetic = true;
	        // Integer by integer gets its own descriptor, declared with decimal as its first type
	        // and integer for the other two. For example, 7 div 2 is not sent to an integer
	        // operation.
	        if (lhs.matches(BaseAtomicType.XS_INTEGER, true) &&
	            rhs.matches(BaseAtomicType.XS_INTEGER, true))
	            dispatch =
	                DivideExpression.OP_NUMERIC_DIVIDE_INTEGER;
	        else
	        {
	            // Mixed numeric types are resolved by the basic type of their lowest common
	            // ancestor; an index outside these three cases leaves dispatch null.
	            switch (lhs.lowestCommonAncestor(rhs).getBasicType())
	            {
	                case 18:
	                    dispatch =
	                        DivideExpression.OP_NUMERIC_DIVIDE_DOUBLE;
	                    break;
	                case 22:
	                    dispatch =
	                        DivideExpression.OP_NUMERIC_DIVIDE_FLOAT;
	                    break;
	                case 17:
	                    dispatch =
	                        DivideExpression.OP_NUMERIC_DIVIDE_DECIMAL;
	                    break;
	                default:
	                    break;
	            }
	        }
	    }
	    else if (rhs.matches(BaseAtomicType.XS_DECIMAL, true))
	    {
	        // Duration branches never set isArithmetic, so native forcing below never replaces a
	        // duration descriptor.
	        if (lhs.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
	            dispatch =
	                DivideExpression.OP_DIVIDE_YEARMONTHDURATION_DECIMAL;
	        else if
	            (lhs.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true))
	            dispatch =
	                DivideExpression.OP_DIVIDE_DAYTIMEDURATION_DECIMAL;
	    }
	    else if (rhs.matches(BaseAtomicType.XS_DOUBLE, true))
	    {
	        if (lhs.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
	            dispatch =
	                DivideExpression.OP_DIVIDE_YEARMONTHDURATION_DOUBLE;
	        else if
	            (lhs.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true))
	            dispatch =
	                DivideExpression.OP_DIVIDE_DAYTIMEDURATION_DOUBLE;
	    }
	    else if
	        (lhs.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true) &&
	         rhs.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
	        dispatch =
	            DivideExpression.OP_DIVIDE_YEARMONTHDURATIONBYYEARMONTHDURATION;
	    else if
	        (lhs.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true) &&
	         rhs.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true))
	        dispatch =
	            DivideExpression.OP_DIVIDE_DAYTIMEDURATIONBYDAYTIMEDURATION;
	            
	    // Forcing replaces only descriptors chosen in the numeric or untyped branches, including
	    // runtime dispatch.
	    if (isArithmetic && isForcingEnabled)
	        dispatch = handleForcedNativeArithmetic (dispatch);
	        
	    return dispatch;
	} // determineResultType ()

	/**
	 * Ignores the incoming descriptor and returns the one that matches getNativeArithmeticType().
	 * Two of the cases borrow integer-division descriptors from IntegerDivideExpression.
	 */
	private static Arithmetic.Dispatch handleForcedNativeArithmetic (Arithmetic.Dispatch dispatch)
	{
	    Arithmetic.Dispatch local = null;
	    
	    switch (getNativeArithmeticType ())
	    {
	        case 22:
	            local = OP_NUMERIC_DIVIDE_FLOAT;
	            break;
	        case 18:
	            local = OP_NUMERIC_DIVIDE_DOUBLE;
	            break;
	        case 32:
	            local = IntegerDivideExpression.OP_NUMERIC_IDIVIDE_INT;
	            break;
	        case 35:
	            local = IntegerDivideExpression.OP_NUMERIC_IDIVIDE_LONG;
	            break;
	        default:
	            // Assertions stop an unrecognized native type during testing; with assertions off,
	            // the fallback below applies.
	            assert (false);
	            // Unknown native types fall back to int division.
	            local = IntegerDivideExpression.OP_NUMERIC_IDIVIDE_INT;
	    }
	    if (local != dispatch) dispatch = local;
	    // The result is always the native descriptor picked by the switch.
	    return dispatch;
	} // handleForcedNativeArithmetic ()
	
    /**
     * All three types are untyped atomic, which leaves the choice of the real operation to
     * DynamicDispatch.DIVIDE at run time.
     */
    private static final Arithmetic.Dispatch DYNAMIC_DISPATCH =
	    new Arithmetic.Dispatch
	        (DynamicDispatch.CLASS,
	         DynamicDispatch.DIVIDE,
	         BaseAtomicType.XDT_UNTYPED_ATOMIC,
	         BaseAtomicType.XDT_UNTYPED_ATOMIC,
	         BaseAtomicType.XDT_UNTYPED_ATOMIC,
	         true);

	/**
	 * The same type is used for all three positions, so both operands are handled as doubles.
	 */
	private static final Arithmetic.Dispatch OP_NUMERIC_DIVIDE_DOUBLE =
	    new Arithmetic.Dispatch
	        (Numerics.CLASS,
	         Numerics.DIVIDE_DOUBLE,
	         BaseAtomicType.XS_DOUBLE,
	         BaseAtomicType.XS_DOUBLE,
	         BaseAtomicType.XS_DOUBLE,
	         true);

	private static final Arithmetic.Dispatch OP_NUMERIC_DIVIDE_FLOAT =
	    new Arithmetic.Dispatch
	        (Numerics.CLASS,
	         Numerics.DIVIDE_FLOAT,
	         BaseAtomicType.XS_FLOAT,
	         BaseAtomicType.XS_FLOAT,
	         BaseAtomicType.XS_FLOAT,
	         true);

	private static final Arithmetic.Dispatch OP_NUMERIC_DIVIDE_DECIMAL =
	    new Arithmetic.Dispatch
	        (Numerics.CLASS,
	         Numerics.DIVIDE_DECIMAL,
	         BaseAtomicType.XS_DECIMAL,
	         BaseAtomicType.XS_DECIMAL,
	         BaseAtomicType.XS_DECIMAL,
	         true);

	/**
	 * Picked only when both operands match xs:integer.
	 */
	private static final Arithmetic.Dispatch OP_NUMERIC_DIVIDE_INTEGER =
	    new Arithmetic.Dispatch
	        (Numerics.CLASS,
	         Numerics.DIVIDE_INTEGER,
	         BaseAtomicType.XS_DECIMAL,
	         BaseAtomicType.XS_INTEGER,
	         BaseAtomicType.XS_INTEGER,
	         true);

	/**
	 * Year/month duration divided by a decimal; the duration type is listed first and second, and
	 * decimal last.
	 */
	private static final Arithmetic.Dispatch OP_DIVIDE_YEARMONTHDURATION_DECIMAL =
	    new Arithmetic.Dispatch
	        (Dates.CLASS,
	         Dates.DIVIDE_YMD,
	         BaseAtomicType.XDT_YEAR_MONTH_DURATION,
	         BaseAtomicType.XDT_YEAR_MONTH_DURATION,
	         BaseAtomicType.XS_DECIMAL,
	         true);
	/**
	 * Differs from the decimal variant in its final flag, false here as in the day/time double
	 * descriptor.
	 */
	private static final Arithmetic.Dispatch OP_DIVIDE_YEARMONTHDURATION_DOUBLE =
	    new Arithmetic.Dispatch
	        (Dates.CLASS,
	         Dates.DIVIDE_YMD_DOUBLE,
	         BaseAtomicType.XDT_YEAR_MONTH_DURATION,
	         BaseAtomicType.XDT_YEAR_MONTH_DURATION,
	         BaseAtomicType.XS_DOUBLE,
	         false);
	/**
	 * Year/month duration divided by year/month duration, with decimal as the first declared type.
	 */
	private static final Arithmetic.Dispatch OP_DIVIDE_YEARMONTHDURATIONBYYEARMONTHDURATION =
	    new Arithmetic.Dispatch
	        (Dates.CLASS,
	         Dates.DIVIDE_YMD_BY_YMD,
	         BaseAtomicType.XS_DECIMAL,
	         BaseAtomicType.XDT_YEAR_MONTH_DURATION,
	         BaseAtomicType.XDT_YEAR_MONTH_DURATION,
	         true);
	private static final Arithmetic.Dispatch OP_DIVIDE_DAYTIMEDURATION_DECIMAL =
	    new Arithmetic.Dispatch
	        (Dates.CLASS,
	         Dates.DIVIDE_DTD,
	         BaseAtomicType.XDT_DAY_TIME_DURATION,
	         BaseAtomicType.XDT_DAY_TIME_DURATION,
	         BaseAtomicType.XS_DECIMAL,
	         true);
	/**
	 * Day/time duration divided by a double, selected when the right operand matches xs:double.
	 */
	private static final Arithmetic.Dispatch OP_DIVIDE_DAYTIMEDURATION_DOUBLE =
	    new Arithmetic.Dispatch
	        (Dates.CLASS,
	         Dates.DIVIDE_DTD_DOUBLE,
	         BaseAtomicType.XDT_DAY_TIME_DURATION,
	         BaseAtomicType.XDT_DAY_TIME_DURATION,
	         BaseAtomicType.XS_DOUBLE,
	         false);
	/**
	 * Day/time counterpart of the duration-by-duration descriptor above, also declared with
	 * decimal first.
	 */
	private static final Arithmetic.Dispatch OP_DIVIDE_DAYTIMEDURATIONBYDAYTIMEDURATION =
	    new Arithmetic.Dispatch
	        (Dates.CLASS,
	         Dates.DIVIDE_DTD_BY_DTD,
	         BaseAtomicType.XS_DECIMAL,
	         BaseAtomicType.XDT_DAY_TIME_DURATION,
	         BaseAtomicType.XDT_DAY_TIME_DURATION,
	         true);

} // class DivideExpression
