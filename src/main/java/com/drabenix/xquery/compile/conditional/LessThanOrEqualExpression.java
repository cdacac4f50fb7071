package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicComparison;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.LessThanOrEqual;
import com.drabenix.xquery.operator.Operator;

/**
 * Compile-time node for the "le" value comparison and the "<=" general comparison; constant
 * folding and single-side shortcuts are done here, everything else is left to LessThanOrEqual at
 * runtime.
 */
public class LessThanOrEqualExpression extends ComparisonExpression {
    public static final int CLASS_ID = getUniqueClassId();

    public static final String CLASS_NAME = "le";

    private static final BaseAtomicType[] SUPPORTED_TYPES = {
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
        BaseAtomicType.XDT_UNTYPED_ATOMIC
    };

    private static final BaseAtomicType[] SUPPORTED_TYPES_NOV2006 = {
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
        BaseAtomicType.XDT_UNTYPED_ATOMIC
    };

    private static final String GENERAL_OPERATOR = "<=";

    private static final String VALUE_OPERATOR = "le";

    public LessThanOrEqualExpression(final XQueryExpression lexicalValue, final Sequence lhs,
            final Sequence rhs, final boolean isGeneralComparison) {
        super(lexicalValue, lhs, rhs, isGeneralComparison);
    }

    /**
     * This is the private copy constructor.
     *
     * @param orig is the original object to be copied.
     * @exception TLException if a compiler error occurs.
     */
    private LessThanOrEqualExpression(final LessThanOrEqualExpression orig) throws TLException {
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
    public final String getOperatorName() {
        // The same node serves both comparison forms; m_generalComparison picks the spelling used
        // in output.
        return m_generalComparison ? GENERAL_OPERATOR
                                   : VALUE_OPERATOR;
    }

    /**
     * Returns the supported types for this comparison operator.
     *
     * @return is an array of supported <code>ItemType</code>s.
     */
    protected final ItemType[] getSupportedTypes() {
        // The earlier list lacks xs:anyURI; which list is used follows isJan2007(), not the array
        // names.
        return isJan2007() ? SUPPORTED_TYPES_NOV2006
                           : SUPPORTED_TYPES;
    }

    /**
     * Performs compile time comparison of two static values.
     *
     * @return <code>TRUE</code> if the LHS is less than or equal to the RHS,
     *         <code>FALSE</code> otherwise.
     * @exception TLException if a compile error occurs.
     */
    protected final boolean compare() throws TLException {
        // DynamicComparison.lessThan yields a signed ordering (negative, zero or positive), so "<=
        // 0" turns it into less than or equal; equal literals fold to true.
        return (DynamicComparison.lessThan(StaticContext.getInstance(), ((LiteralExpression) m_lhs).getValue(),
            ((LiteralExpression) m_rhs).getValue()) <= 0);
    }

    /**
     * Compares a single static side with the dynamic side.
     *
     * @param isStaticLHS true if the static side is the LHS.
     * @return a true/false belief or the expression.
     */
    protected Sequence compareSingleStaticSide(
            final boolean isStaticLHS) {
        final TypedValue typedValue = isStaticLHS ? ((LiteralExpression) m_lhs).getValue()
                                                  : ((LiteralExpression) m_rhs).getValue();

        // This is safe because the LHS and RHS can't both be literal values.
        final int typeId = typedValue.getTypeId();

        // first check for string (48 is the string data type id)
        if (AnalysisTools.conformDataType(typeId, 48,
                StaticContext.getInstance())) {
            // An empty string on the left is less than or equal to any string on the right, but the
            // dynamic side may be an empty sequence, so it is still evaluated at runtime. An
            // empty string on the right proves nothing.
            if (isStaticLHS && (typedValue.getLength() == 0)) {
                return this;
            }
        } else if (AnalysisTools.isNumeric(typeId, StaticContext.getInstance())) {
            final XSNumeric numeric = (XSNumeric) typedValue;

            // Negative infinity on the left, or positive infinity on the right, makes "<=" hold
            // for any numeric other side except NaN or an empty sequence, so it stays a runtime
            // comparison.
            if (isStaticLHS ? numeric.isNegativeInfinity()
                            : numeric.isPositiveInfinity()) {
                return this;
            }
        }

        // Every other case stays a runtime comparison.
        return this;
    }

    /**
     * Determines what operator should be used in this comparison.
     *
     * @return an instance of Operator depending on the Comparison.
     */
    protected final Operator getOperator() {
        return LessThanOrEqual.getInstance();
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
        return new LessThanOrEqualExpression(this);
    }
}
