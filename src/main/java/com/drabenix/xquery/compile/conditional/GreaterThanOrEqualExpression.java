package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicComparison;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.GreaterThanOrEqual;
import com.drabenix.xquery.operator.Operator;

public class GreaterThanOrEqualExpression extends ComparisonExpression
{
    public static final int CLASS_ID = getUniqueClassId();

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


    private static final String GENERAL_OPERATOR = ">=";
    private static final String VALUE_OPERATOR = "ge";


    public GreaterThanOrEqualExpression(XQueryExpression lexicalValue,
                                        Sequence lhs, Sequence rhs,
                                        boolean isGeneralComparison)
    {
        super(lexicalValue, lhs, rhs, isGeneralComparison);
    }


    /**
     * Copy constructor
     */
    private GreaterThanOrEqualExpression(GreaterThanOrEqualExpression expr)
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
        // The same greaterThan helper is used as for ">", but a zero result (equal values) also
        // counts as a match.
        return
            DynamicComparison.greaterThan(StaticContext.getInstance(),
                    ((LiteralExpression) m_lhs).getValue(),
                    ((LiteralExpression) m_rhs).getValue()) >= 0;
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    protected Sequence compareSingleStaticSide(boolean lhsStatic)
    {
        TypedValue v = lhsStatic?
                        ((LiteralExpression) m_lhs).getValue() :
                        ((LiteralExpression) m_rhs).getValue();
        int nTypeId = v.getTypeId();

        // values conforming to type id 48: a zero-length static side decides the result
        if( AnalysisTools.conformDataType(nTypeId, 48, StaticContext.getInstance())
          )
        {
            // A string on the left is greater than or equal to an empty right side, but the dynamic
            // side may be an empty sequence, so it is still evaluated at runtime.
            if( !lhsStatic )
            {
                return this;
            }
        }
        else if( AnalysisTools.isNumeric(nTypeId, StaticContext.getInstance()) )
        {
            XSNumeric decimal = (XSNumeric) v;
            if( lhsStatic )
            {
                // +INF on the left, or -INF on the right, makes ">=" hold for any numeric other
                // side except NaN or an empty sequence, so it stays a runtime comparison.
                return this;
            }
            else
            {
                return this;
            }
        }

        // Any other value cannot be decided from one side alone and is kept for runtime.
        return this;
    }


    /**
     * Creates and returns a clone of this object.
     *
     * @exception TLException throws the TL Exception.
     */
    public Sequence copy() throws TLException
    {
        return new GreaterThanOrEqualExpression(this);
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    protected final Operator getOperator()
    {
        return GreaterThanOrEqual.getInstance();
    }
}
