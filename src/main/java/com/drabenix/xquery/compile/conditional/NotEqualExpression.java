package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicComparison;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.NotEquals;
import com.drabenix.xquery.operator.Operator;

/**
 * Compile-time node for "ne" and "!="; it takes a wider set of types than the ordering operators,
 * since inequality needs no ordering.
 */
public class NotEqualExpression extends ComparisonExpression {
    public static final int CLASS_ID = getUniqueClassId();

    /**
     * Besides the ordered types, this list includes the g-date types, binary types, QName,
     * NOTATION, anyURI and xs:duration.
     */
    private static final BaseAtomicType[] SUPPORTED_TYPES = {
        BaseAtomicType.XS_STRING,
        BaseAtomicType.XS_DECIMAL,
        BaseAtomicType.XS_FLOAT,
        BaseAtomicType.XS_DOUBLE,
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
        BaseAtomicType.XS_DURATION
    };

    private static final String GENERAL_OPERATOR = "!=";

    private static final String VALUE_OPERATOR = "ne";

    public NotEqualExpression(final XQueryExpression lexicalValue, final Sequence lhs,
            final Sequence rhs, final boolean isGeneralComparison) {
        super(lexicalValue, lhs, rhs, isGeneralComparison);
    }

    /**
     * This is the private copy constructor.
     *
     * @param orig is the original object to be copied.
     * @exception TLException if a compiler error occurs.
     */
    private NotEqualExpression(final NotEqualExpression orig) throws TLException {
        super(orig);
    }

    /**
     * Used to quickly identify the type of Expression.
     *
     * @return The Expression classId
     */
    public int getClassId() {
        return CLASS_ID;
    }

    /**
     * Returns the operator for this expression as a string.
     *
     * @return The operator string
     */
    public String getOperatorName() {
        return m_generalComparison ? GENERAL_OPERATOR
                                   : VALUE_OPERATOR;
    }

    /**
     * Returns the supported types for this comparison operator.
     *
     * @return is an array of supported <code>ItemType</code>s.
     */
    protected ItemType[] getSupportedTypes() {
        return SUPPORTED_TYPES;
    }

    /**
     * Performs compile time comparison of two static values.
     *
     * @return <code>TRUE</code> if the LHS is not equal to the RHS,
     *         <code>FALSE</code> otherwise.
     * @exception TLException if a compile error occurs.
     */
    protected final boolean compare() throws TLException {
        // Two literals are unequal exactly when DynamicComparison.equal gives a nonzero result.
        return (DynamicComparison.equal(StaticContext.getInstance(), ((LiteralExpression) m_lhs).getValue(),
            ((LiteralExpression) m_rhs).getValue()) == 0) ? false : true;
    }

    /**
     * Compares a single static side with the dynamic side.
     *
     * @param isStaticLHS true if the static side is the LHS.
     * @return a true/false belief or the expression.
     */
    protected Sequence compareSingleStaticSide(
            final boolean isStaticLHS) {
        // we can't do much in this case

        return this;
    }

    /**
     * Copies a grammar without also copying inlined subqueries. Trees of
     * AST nodes referenced by lookups are not copied, but pointers to them
     * are.
     *
     * @return is the new object.
     * @exception TLException if a compiler error occurs.
     */
    public Sequence copy() throws TLException {
        return new NotEqualExpression(this);
    }

    /**
     * Determines what operator should be used in this comparison.
     *
     * @return an instance of Operator depending on the Comparison.
     */
    protected final Operator getOperator() {
        return NotEquals.getInstance();
    }
}
