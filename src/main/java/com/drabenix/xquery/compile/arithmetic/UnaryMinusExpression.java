package com.drabenix.xquery.compile.arithmetic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArithmeticExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicDispatch;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Arithmetic;
import com.drabenix.xquery.plan.physical.Negate;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Unary negation of a single operand. Only m_lhs is used, because both constructors pass null for
 * the right-hand side.
 */
public class UnaryMinusExpression extends ArithmeticExpression {

    //  Unique identifiers of this expression class.
    public static final int CLASS_ID     = getUniqueClassId();
    public static final String CLASS_NAME = "-";
    private static final int XS_DOUBLE = 18, XS_FLOAT = 22, XS_INT = 32, XS_LONG = 35; // data type ids

    /**
     * Dispatch for untyped operands. The input and result types are both untyped atomic, so the
     * actual negation is resolved at run time through DynamicDispatch.
     */
    private static final Arithmetic.Dispatch NEGATE_UNTYPED = new Arithmetic.Dispatch(
        DynamicDispatch.CLASS, DynamicDispatch.NEGATE,
        BaseAtomicType.XDT_UNTYPED_ATOMIC,
        BaseAtomicType.XDT_UNTYPED_ATOMIC, null, false
    );

    private static final Arithmetic.Dispatch OP_NUMERIC_NEGATE_DOUBLE = new Arithmetic.Dispatch(
        Numerics.CLASS, Numerics.NEGATE_DOUBLE,
        BaseAtomicType.XS_DOUBLE, BaseAtomicType.XS_DOUBLE, null, false
    );
    private static final Arithmetic.Dispatch OP_NUMERIC_NEGATE_FLOAT = new Arithmetic.Dispatch(
        Numerics.CLASS, Numerics.NEGATE_FLOAT,
        BaseAtomicType.XS_FLOAT, BaseAtomicType.XS_FLOAT, null, false
    );
    private static final Arithmetic.Dispatch OP_NUMERIC_NEGATE_DECIMAL = new Arithmetic.Dispatch(
        Numerics.CLASS, Numerics.NEGATE_DECIMAL,
        BaseAtomicType.XS_DECIMAL, BaseAtomicType.XS_DECIMAL, null,
        false
    );
    private static final Arithmetic.Dispatch OP_NUMERIC_NEGATE_INTEGER = new Arithmetic.Dispatch(
        Numerics.CLASS, Numerics.NEGATE_INTEGER,
        BaseAtomicType.XS_INTEGER, BaseAtomicType.XS_INTEGER, null,
        false
    );
    /**
     * The long and int negations run on the narrower native type but declare XS_INTEGER as their
     * result type, so callers still see an integer result.
     */
    private static final Arithmetic.Dispatch OP_NUMERIC_NEGATE_LONG = new Arithmetic.Dispatch(
        Numerics.CLASS, Numerics.NEGATE_LONG,
        BaseAtomicType.XS_LONG, BaseAtomicType.XS_INTEGER, null,
        false
    );
    private static final Arithmetic.Dispatch OP_NUMERIC_NEGATE_INT = new Arithmetic.Dispatch(
        Numerics.CLASS, Numerics.NEGATE_INT,
        BaseAtomicType.XS_INT, BaseAtomicType.XS_INTEGER, null,
        false
    );

    /**
     *  Construct a unary minus expression.
     *  @param      lhs                     The expression's single operand.
     *  @param      sequence                The sequence to hang the expression on.
     */
    public UnaryMinusExpression(XQueryExpression lhs, Sequence sequence) {
        super(lhs, sequence, null);
    }

    /**
     *  Construct a unary minus expression for a copy operation.
     *  @param  clone               The expression to clone.
     */
    private UnaryMinusExpression(UnaryMinusExpression clone) throws TLException {
        super(clone);
    }

    protected final boolean includeScale() {
        return false;
    }

    /**
     *  Simplify the sides of the negation. The result type will be the untyped
     *  rule to the numerics, which means that the basic types may change.
     *  @throws     TLException     In case an error occurred during the
     *                              analysis.
     */
    public Sequence simplify() throws TLException {
        // This relies on m_rhs staying null, which the constructor ensures by passing null.
        assert(m_rhs == null) : "UnaryMinusExpression::simplify(): rhs is not null.";
        // The operand is simplified first, so its static status and sequence type reflect any
        // folding already done below it.
        simplifySides();

        final StaticContext scontext = StaticContext.getInstance();
        final SequenceType lSequenceType = m_lhs.getSequenceType();
        // The type check uses the operand's type after fn:data atomization, so node operands are
        // judged by their typed value.
        final SequenceType fnSequenceType =
            lSequenceType.fnDataSequenceType(scontext, m_lhs.getLexicalValue());

        // Only numeric or untyped operands are accepted. Any other type is reported through the
        // static context rather than thrown, and the result type falls back to xs:double so
        // analysis can go on.
        if (fnSequenceType.matchesItemType(BaseAtomicType.FS_NUMERIC, true) != true &&
                fnSequenceType.isUntyped() == false) {
            scontext.error(TypeException.illegalArithmeticOperation(
                getOperatorName(), m_lhs.getLexicalValue().toString(),
                m_lhs.getSequenceType().toString()
            ));
            setSequenceType(AnalysisTools.atomicSequenceType(XS_DOUBLE));
        } else {
            setSequenceType(fnSequenceType);

            // A static numeric operand is folded into a literal right away (an untyped one is
            // negated at run time). The cast to LiteralExpression relies on a static operand being
            // a literal. The result value takes the operand's basic type, so 5 becomes -5.
            if (m_lhs.isStatic() && !fnSequenceType.isUntyped()) {
                final TypedValue result = TypedValueFactory.typedValueFor(
                    fnSequenceType.getItemType().getBasicType()
                );
                Numerics.negate((XSNumeric)result, (XSNumeric)((LiteralExpression)m_lhs).getValue());
                return new LiteralExpression(result);
            }
        }

        return this;
    }

    /**
     *  Translate this expression into a negation of its operand.
     */
    public final Provider translate(ExecutionPlan plan, Provider opNet) throws TLException {
        final Negate result;
        final Provider rhsNet = m_lhs.translate(plan, opNet);

        // The dispatch is chosen from the sequence type fixed in simplify(). There is no
        // right-hand item type, so null is passed. An empty operand type counts as untyped atomic,
        // as does a heterogeneous one (dispatched per item at run time, as the binary operators do);
        // otherwise the members' common type is negated.
        result = new Negate(
            getLexicalValue(), rhsNet, getSequenceType().getBasicType(),
            determineResultType(getSequenceType().isEmpty() || getSequenceType().isHeterogeneous()
                ? BaseAtomicType.XDT_UNTYPED_ATOMIC : getSequenceType().lowestCommonAncestor(),
                null, allowNativeArithmetic(), forceNativeArithmetic())
        );

        plan.add(result);

        return result;
    }

    /**
     *  Construct a copy of this expression.
     */
    public Sequence copy() throws TLException {
        return new UnaryMinusExpression(this);
    }

    /**
     * Identity folding when one side is a static value. A static left side is never folded. For
     * double and float, only positive zero lets the operand replace the expression, because
     * negative zero is excluded. For the other listed opcodes, any zero does.
     */
    protected Sequence foldStaticSide(boolean lhs, TypedValue side, int opcode) {
        final boolean zeroSub;

        if (lhs == true) return this;

        switch (opcode) {
            case XS_DOUBLE:
            case XS_FLOAT:
                {
                    XSNumeric numSide = (XSNumeric)side;

                    assert(numSide.isNaN() == false) : "NaN passed to foldStatic!";

                    zeroSub = numSide.isZero() && Numerics.isNeg(numSide) == false;
                }
                break;

            case 17:
            case 33:
                zeroSub = ((XSNumeric)side).isZero();
                break;

            default:
                zeroSub = false;
                break;
        }

        return zeroSub == true ? m_lhs : this;
    }

    /**
     *  Not expected to be called for doubles.
     */
    protected void foldLiterals(XSDouble res, XSDouble lhs, XSDouble rhs) {
        assert(false);
    }

    /**
     *  Perform a simple float subtraction operation.
     */
    protected void foldLiterals(XSFloat res, XSFloat lhs, XSFloat rhs) {
        Numerics.subtract(res, lhs, rhs);
    }

    /**
     *  Perform a simple decimal subtraction operation.
     */
    protected void foldLiterals(XSDecimal res, XSDecimal lhs, XSDecimal rhs) {
        Numerics.subtract(res, lhs, rhs);
    }

    /**
     *  Perform a simple integer subtraction operation.
     */
    protected void foldLiterals(XSInteger res, XSInteger lhs, XSInteger rhs) {
        Numerics.subtract(res, lhs, rhs);
    }

    protected String getOperatorName() {
        return CLASS_NAME;
    }

    /** {@inheritDoc} */
    public int getClassId() {
        return CLASS_ID;
    }

    /** {@inheritDoc} */
    protected final Arithmetic.Dispatch useDynamicDispatch() {
        return null;
    }

    /**
     * The order of these tests matters. Untyped is checked first, then double before float, then
     * integer. Any other numeric type falls through to decimal negation.
     */
    protected Arithmetic.Dispatch determineResultType(ItemType lhsItem, ItemType rhsItem, boolean allowNative, boolean forceNative) throws TLException {
        final Arithmetic.Dispatch result;

        if (AnalysisTools.isUntyped(lhsItem.getBasicType())) {
            result = NEGATE_UNTYPED;
        } else if (lhsItem.isDerivedFrom(BaseAtomicType.XS_DOUBLE, true)) {
            result = OP_NUMERIC_NEGATE_DOUBLE;
        } else if (lhsItem.isDerivedFrom(BaseAtomicType.XS_FLOAT, true)) {
            result = OP_NUMERIC_NEGATE_FLOAT;
        } else if (lhsItem.isDerivedFrom(BaseAtomicType.XS_INTEGER, true)) {
            Arithmetic.Dispatch tmp = OP_NUMERIC_NEGATE_INTEGER;

            // Narrower native negation is used only when native arithmetic is allowed.
            // notifyOfPrecision records the precision that was chosen.
            if (allowNative) {
                switch (lhsItem.getBasicType()) {
                //  Narrow enough for native int arithmetic.
                case 13:
                case 32:
                case 47:
                case 51:
                case 54:
                    notifyOfPrecision(XS_INT);
                    tmp = OP_NUMERIC_NEGATE_INT;
                    break;

                //  Narrow enough for native long arithmetic.
                case 35:
                case 52:
                    notifyOfPrecision(XS_LONG);
                    tmp = OP_NUMERIC_NEGATE_LONG;
                    break;

                default:
                    break;
                }
            }

            result = tmp;
        } else {
            result = OP_NUMERIC_NEGATE_DECIMAL;
        }

        // When native arithmetic is forced, it overrides the choice made above.
        return forceNative == true ? handleForcedNativeArithmetic(result) : result;
    }

    protected final TypedValue foldDates(int opcode, int targetType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Maps the forced native type to its dispatch. Precision is reported only when this changes
     * the dispatch already chosen. An unexpected type fails the assertion and otherwise falls back
     * to int negation.
     */
    private Arithmetic.Dispatch handleForcedNativeArithmetic(final Arithmetic.Dispatch dispatch) throws TLException {
        final int tmpType = getNativeArithmeticType();
        final Arithmetic.Dispatch tmpDispatch;

        switch (tmpType) {
            case XS_DOUBLE:
                tmpDispatch = OP_NUMERIC_NEGATE_DOUBLE;
                break;

            case XS_FLOAT:
                tmpDispatch = OP_NUMERIC_NEGATE_FLOAT;
                break;

            case XS_LONG:
                tmpDispatch = OP_NUMERIC_NEGATE_LONG;
                break;

            case XS_INT:
                tmpDispatch = OP_NUMERIC_NEGATE_INT;
                break;

            default:
                assert(false);
                tmpDispatch = OP_NUMERIC_NEGATE_INT;
                break;
        }

        // This check is by identity, which works because each dispatch is a single shared
        // constant.
        if (tmpDispatch == dispatch) {
            return dispatch;
        }

        notifyOfPrecision(tmpType);

        return tmpDispatch;
    }
}
