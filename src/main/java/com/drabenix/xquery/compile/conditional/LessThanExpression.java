/*
 * Represents the XQuery less-than test, shown as "<" in general form and "lt" in value form, with
 * the operands and the general flag held by ComparisonExpression. When both operands are literals,
 * compare() reduces the test through DynamicComparison.lessThan. compareSingleStaticSide replaces
 * the expression with false when one literal side excludes every value on the other side. It
 * mirrors the greater-than rules with the sides swapped. The type list depends on isJan2007(), and
 * getOperator supplies the LessThan singleton.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicComparison;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.LessThan;
import com.drabenix.xquery.operator.Operator;

public class LessThanExpression extends ComparisonExpression
{
    /**
     * Computed once when the class loads and returned by getClassId.
     */
    public static final int CLASS_ID = getUniqueClassId();
    public static final String CLASS_NAME = "lt";

    /**
     * Types returned when isJan2007() is false.
     */
    private static final BaseAtomicType[] SUPPORTED_TYPES =
    {
        BaseAtomicType.XS_STRING,
        BaseAtomicType.XS_DECIMAL,
        BaseAtomicType.XS_DOUBLE,
        BaseAtomicType.XS_FLOAT,
        BaseAtomicType.XS_DATE,
        BaseAtomicType.XS_TIME,
        BaseAtomicType.XS_DATE_TIME,
        BaseAtomicType.XDT_DAY_TIME_DURATION,
        BaseAtomicType.XDT_YEAR_MONTH_DURATION,
        BaseAtomicType.XS_BOOLEAN,
        BaseAtomicType.XDT_UNTYPED_ATOMIC,
    };

    /**
     * SUPPORTED_TYPES plus XS_ANY_URI at the front; returned when isJan2007() is true.
     */
    private static final BaseAtomicType[] SUPPORTED_TYPES_NOV2006 =
    {
        BaseAtomicType.XS_ANY_URI,
        BaseAtomicType.XS_STRING,
        BaseAtomicType.XS_DECIMAL,
        BaseAtomicType.XS_DOUBLE,
        BaseAtomicType.XS_FLOAT,
        BaseAtomicType.XS_DATE,
        BaseAtomicType.XS_TIME,
        BaseAtomicType.XS_DATE_TIME,
        BaseAtomicType.XDT_DAY_TIME_DURATION,
        BaseAtomicType.XDT_YEAR_MONTH_DURATION,
        BaseAtomicType.XS_BOOLEAN,
        BaseAtomicType.XDT_UNTYPED_ATOMIC,
    };

    /**
     * getOperatorName returns this or VALUE_OPERATOR depending on m_generalComparison.
     */
    private static final String GENERAL_OPERATOR = "<";
    private static final String VALUE_OPERATOR = "lt";


    public LessThanExpression(XQueryExpression lexicalValue, Sequence lhs,
                              Sequence rhs, boolean isGeneralComparison)
    {
        super(lexicalValue, lhs, rhs, isGeneralComparison);
    }


    public int getClassId()
    {
        return CLASS_ID;
    }


    /**
     * copy constructor.
     */
    private LessThanExpression(LessThanExpression expr) throws TLException
    {
        super(expr);
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    public final String getOperatorName()
    {
        return m_generalComparison?  GENERAL_OPERATOR : VALUE_OPERATOR;
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    protected final ItemType[] getSupportedTypes()
    {
        return isJan2007() ? SUPPORTED_TYPES_NOV2006 : SUPPORTED_TYPES;
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    protected final boolean compare() throws TLException
    {
        // Both operands must be LiteralExpression; the comparison holds only when the int returned
        // by DynamicComparison.lessThan is negative.
        return
            DynamicComparison.lessThan(StaticContext.getInstance(),
                    ((LiteralExpression) m_lhs).getValue(),
                    ((LiteralExpression) m_rhs).getValue()) < 0;
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    protected Sequence compareSingleStaticSide(boolean lhsStatic)
    {
        // The literal side is chosen by lhsStatic; the other operand is not evaluated here.
        TypedValue v = lhsStatic?
                        ((LiteralExpression) m_lhs).getValue() :
                        ((LiteralExpression) m_rhs).getValue();
        int nTypeId = v.getTypeId();

        // values conforming to type id 48: a zero-length static side decides the result
        if( AnalysisTools.conformDataType(nTypeId, 48, StaticContext.getInstance())
          )
        {
            // Only a literal on the right decides the result: a zero-length right value makes the
            // test false, while a left literal of this type falls through unchanged.
            if( !lhsStatic )
            {
                return (v.getLength() == 0)? FNFalse.FALSE : this;
            }
        }
        else if( AnalysisTools.isNumeric(nTypeId, StaticContext.getInstance()) )
        {
            // The cast is valid because isNumeric has just confirmed the type id.
            XSNumeric decimal = (XSNumeric) v;
            if( lhsStatic )
            {
                // Nothing is greater than positive infinity, so +INF < 10 becomes false.
                return  decimal.isPositiveInfinity() ? FNFalse.FALSE : this;
            }
            else
            {
                // Nothing is less than negative infinity, so 4 < -INF becomes false; a finite
                // bound such as 2 keeps the expression.
                return  decimal.isNegativeInfinity() ? FNFalse.FALSE : this;
            }
        }

        // All other types and deciding-free values leave the comparison as it is.
        return this;
    }


    /**
     * Creates and returns a clone of this object.
     *
     * @exception TLException throws the TL Exception.
     */
    public Sequence copy() throws TLException
    {
        // Creates the copy through the private constructor, which passes all state to
        // ComparisonExpression's copy constructor.
        return new LessThanExpression(this);
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    protected final Operator getOperator()
    {
        return LessThan.getInstance();
    }
}
