/*
 * Represents the XQuery greater-than test, shown as ">" in general form and "gt" in value form,
 * with the operands and the general flag kept by ComparisonExpression. compare() reduces two
 * literal operands to a boolean through DynamicComparison.greaterThan. compareSingleStaticSide
 * replaces the expression with false when a single literal side rules out every possible value on
 * the other side. getSupportedTypes picks one of two type lists by isJan2007(), and getOperator
 * supplies the GreaterThan singleton.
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
import com.drabenix.xquery.operator.GreaterThan;
import com.drabenix.xquery.operator.Operator;

public class GreaterThanExpression extends ComparisonExpression
{
    public static final int CLASS_ID = getUniqueClassId();

    /**
     * Type list used when isJan2007() returns false.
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
     * Same types as SUPPORTED_TYPES with XS_ANY_URI added first; used when isJan2007() returns
     * true.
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
     * getOperatorName selects between these two strings by m_generalComparison.
     */
    private static final String GENERAL_OPERATOR = ">";
    private static final String VALUE_OPERATOR = "gt";


    public GreaterThanExpression(XQueryExpression lexicalValue, Sequence lhs,
                                 Sequence rhs, boolean isGeneralComparison)
    {
        super(lexicalValue, lhs, rhs, isGeneralComparison);
    }


    /**
     * Copy constructor
     */
    private GreaterThanExpression(GreaterThanExpression expr)
                                                        throws TLException
    {
        super(expr);
    }


    public int getClassId()
    {
        return CLASS_ID;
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
        // Both operands must be literals; the int result of DynamicComparison.greaterThan means
        // "greater" only when it is positive.
        return
            DynamicComparison.greaterThan(StaticContext.getInstance(),
                    ((LiteralExpression) m_lhs).getValue(),
                    ((LiteralExpression) m_rhs).getValue()) > 0;
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    protected Sequence compareSingleStaticSide(boolean lhsStatic)
    {
        // lhsStatic says which operand is the literal, and only that value is inspected because
        // the other side is unknown at this point.
        TypedValue v = lhsStatic?
                        ((LiteralExpression) m_lhs).getValue() :
                        ((LiteralExpression) m_rhs).getValue();
        int nTypeId = v.getTypeId();

        // values conforming to type id 48: a zero-length static side decides the result
        if( AnalysisTools.conformDataType(nTypeId, 48, StaticContext.getInstance())
          )
        {
            // Only a literal on the left can decide the result here: a zero-length left value
            // gives FNFalse.FALSE, while a literal on the right of this type falls through to
            // return this.
            if( lhsStatic )
            {
                return (v.getLength() == 0)?  FNFalse.FALSE : this;
            }
        }
        else if( AnalysisTools.isNumeric(nTypeId, StaticContext.getInstance()) )
        {
            // The cast holds because isNumeric has just accepted this type id.
            XSNumeric decimal = (XSNumeric) v;
            if( lhsStatic )
            {
                // No number is below negative infinity, so for example -INF > 5 is replaced by
                // false.
                return  decimal.isNegativeInfinity() ? FNFalse.FALSE : this;
            }
            else
            {
                // Nothing exceeds positive infinity, so 7 > +INF becomes false, while a finite
                // right side such as 3 leaves the expression unchanged.
                return  decimal.isPositiveInfinity() ? FNFalse.FALSE : this;
            }
        }

        // Any other type, or a value that does not decide the result, keeps the comparison as it
        // is.
        return this;
    }


    /**
     * Creates and returns a clone of this object.
     *
     * @exception TLException throws the TL Exception.
     */
    public Sequence copy() throws TLException
    {
        // Copies through the private copy constructor, which passes the operands and flag to
        // ComparisonExpression.
        return new GreaterThanExpression(this);
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    protected final Operator getOperator()
    {
        return GreaterThan.getInstance();
    }
}
