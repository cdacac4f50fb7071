/*
 * Models the XQuery equality comparison, shown as "=" in general form and "eq" in value form, with
 * the operands and the general/value flag held by ComparisonExpression. When both operands are
 * literals, compare() reduces the test to a boolean. A double on either side converts the other
 * side to double; failing that, a float on either side converts the other side to float; any other
 * pair goes to DynamicComparison.equal. A single literal side never reduces the expression, and
 * getOperator supplies the Equals operator to the superclass.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicComparison;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.Equals;
import com.drabenix.xquery.operator.Operator;

public class EqualExpression extends ComparisonExpression
{
    /**
     * Fetched once when the class loads, shared by all instances and returned by getClassId.
     */
    public static final int CLASS_ID = getUniqueClassId();

    /**
     * Returned by getSupportedTypes; equality accepts more types than the ordering comparisons in
     * this package, adding QName, NOTATION, the binary types, the g-date types and xs:duration.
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
        BaseAtomicType.XS_GDAY,
        BaseAtomicType.XS_GMONTH,
        BaseAtomicType.XS_GMONTHDAY,
        BaseAtomicType.XS_GYEAR,
        BaseAtomicType.XS_GYEARMONTH,
        BaseAtomicType.XS_BASE64_BINARY,
        BaseAtomicType.XS_HEX_BINARY,
        BaseAtomicType.XS_QNAME,
        BaseAtomicType.XS_ANY_URI,
        BaseAtomicType.XS_NOTATION,
        BaseAtomicType.XS_DURATION,
    };


    /**
     * getOperatorName picks this or VALUE_OPERATOR according to the inherited m_generalComparison
     * flag.
     */
    private static final String GENERAL_OPERATOR = "=";
    private static final String VALUE_OPERATOR = "eq";


    public EqualExpression(XQueryExpression lexicalValue, Sequence lhs,
                           Sequence rhs, boolean isGeneralComparison)
    {
        super(lexicalValue, lhs, rhs, isGeneralComparison);
    }


    public int getClassId()
    {
        return CLASS_ID;
    }


    /**
     * Copy constructor.
     */
    private EqualExpression(EqualExpression expr) throws TLException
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
     * Compares the two literal operands. If either operand is a double
     * (or else a float), the other one is converted to that type and the
     * values are compared numerically.
     *
     * @throws com.drabenix.error.TLException
     */
    @Override
    protected final boolean compare() throws TLException
    {
        // The numeric checks below use the operands' sequence types, so the choice of conversion
        // depends on each side's declared type rather than on the runtime value.
        SequenceType lhsSequenceType = m_lhs.getSequenceType();
        SequenceType rhsSequenceType = m_rhs.getSequenceType();

        // Both operands must be LiteralExpression when compare runs; any other Sequence here
        // throws ClassCastException.
        TypedValue lhsValue = ((LiteralExpression) m_lhs).getValue();
        TypedValue rhsValue = ((LiteralExpression) m_rhs).getValue();

        // Double is tested before float, so a mixed pair widens to double: 1.5 as a double eq 1.5
        // as a float converts the float side and compares two XSDouble values.
        boolean lhsIsDouble =
            lhsSequenceType.matchesItemType(BaseAtomicType.XS_DOUBLE, true);
        boolean rhsIsDouble =
            rhsSequenceType.matchesItemType(BaseAtomicType.XS_DOUBLE, true);

        boolean lhsIsFloat =
            lhsSequenceType.matchesItemType(BaseAtomicType.XS_FLOAT, true);
        boolean rhsIsFloat =
            rhsSequenceType.matchesItemType(BaseAtomicType.XS_FLOAT, true);

        if( lhsIsDouble || rhsIsDouble )
        {
            // type id 18: converted to double
            lhsValue = (lhsIsDouble)?  lhsValue :
                    TypedValueFactory.typedValueFor(18, lhsValue);
            rhsValue = (rhsIsDouble)?  rhsValue :
                    TypedValueFactory.typedValueFor(18, rhsValue);

            // Numerics.equal returns an int, and only 0 counts as equal.
            return Numerics.equal((XSDouble) lhsValue, (XSDouble) rhsValue) == 0;
        }
        else if( lhsSequenceType.matchesItemType(BaseAtomicType.XS_FLOAT, true) ||
                 rhsSequenceType.matchesItemType(BaseAtomicType.XS_FLOAT, true) )
        {
            // type id 22: converted to float
            lhsValue = (lhsIsFloat)?   lhsValue :
                    TypedValueFactory.typedValueFor(22, lhsValue);
            rhsValue = (rhsIsFloat)?  rhsValue :
                    TypedValueFactory.typedValueFor(22, rhsValue);

            // Both values are XSFloat at this point, because the side that was not float was just
            // converted.
            return Numerics.equal((XSFloat) lhsValue, (XSFloat) rhsValue) == 0;
        }

        // No double or float side: the original literal values are read again and passed with the
        // shared StaticContext, and a result of 0 means equal.
        return DynamicComparison.equal(StaticContext.getInstance(),
                    ((LiteralExpression) m_lhs).getValue(),
                    ((LiteralExpression) m_rhs).getValue()) == 0;
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    protected Sequence compareSingleStaticSide(boolean lhsStatic)
    {
        // A single literal side never decides equality here, so the expression is returned
        // unchanged.
        return this;
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    protected ItemType[] getSupportedTypes()
    {
        // Hands back the shared static array itself, not a copy.
        return SUPPORTED_TYPES;
    }


    /**
     * Records the common data type of the operands.
     */
    public void setCommonDatatype(ItemType itemType)
    {
        // Stores the given type in the inherited m_commonDataType field.
        m_commonDataType = itemType;
    }


    /**
     * Creates and returns a clone of this object.
     *
     * @exception TLException throws the TL Exception.
     */
    public Sequence copy() throws TLException
    {
        // Uses the private copy constructor, which passes all state copying to
        // ComparisonExpression.
        return new EqualExpression(this);
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    protected final Operator getOperator()
    {
        return Equals.getInstance();
    }
}
