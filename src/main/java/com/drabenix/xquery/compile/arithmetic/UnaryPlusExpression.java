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
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Arithmetic;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Unary plus. The type checks in simplify() still apply, but simplify() returns the operand (an
 * untyped one multiplied by 1), so this node never reaches an execution plan.
 */
public class UnaryPlusExpression extends ArithmeticExpression {

    //  Unique identifiers of this expression class.
    public static final int CLASS_ID     = getUniqueClassId();
    public static final String CLASS_NAME = "+";
    private static final int XS_DOUBLE = 18, XS_FLOAT = 22; // data type ids

    /**
     *  Construct a unary plus expression.
     *  @param      lhs                     The expression's single operand.
     *  @param      sequence                The sequence to hang the expression on.
     */
    public UnaryPlusExpression(XQueryExpression lhs, Sequence sequence) {
        super(lhs, sequence, null);
    }

    /**
     *  Construct a unary plus expression for a copy operation.
     *  @param  clone               The expression to clone.
     */
    private UnaryPlusExpression(UnaryPlusExpression clone) throws TLException {
        super(clone);
    }

    protected final boolean includeScale() {
        return false;
    }

    /**
     *  Simplify the sides of the plus. The result type will be the untyped
     *  rule to the numerics, which means that the basic types may change.
     *  @throws     TLException     In case an error occurred during the
     *                              analysis.
     */
    public Sequence simplify() throws TLException {
        // This relies on m_rhs staying null, which the constructor ensures by passing null.
        assert(m_rhs == null) : "UnaryMinusExpression::simplify(): rhs is not null.";
        // The operand is simplified first, so its sequence type reflects any folding already done
        // below it.
        simplifySides();

        final StaticContext scontext = StaticContext.getInstance();
        final SequenceType lSequenceType = m_lhs.getSequenceType();
        final SequenceType fnSequenceType =
            lSequenceType.fnDataSequenceType(scontext, m_lhs.getLexicalValue());

        // The same check as unary minus. A non-numeric, non-untyped operand is still reported even
        // though the plus node itself is dropped.
        if (fnSequenceType.matchesItemType(BaseAtomicType.FS_NUMERIC, true) != true &&
                fnSequenceType.isUntyped() == false) {
            scontext.error(TypeException.illegalArithmeticOperation(
                getOperatorName(), m_lhs.getLexicalValue().toString(),
                m_lhs.getSequenceType().toString()
            ));
            // The fallback type is set only on this node, and the node is discarded on return.
            setSequenceType(AnalysisTools.atomicSequenceType(XS_DOUBLE));
        } else {
            setSequenceType(fnSequenceType);
            // An untyped operand may hold xdt:untypedAtomic items, which become xs:double:
            // multiplied by 1, each item is converted at run time as by any arithmetic operator.
            if (fnSequenceType.isUntyped())
                return new MultiplyExpression(getLexicalValue(), m_lhs, new LiteralExpression(new XSInteger(1))).simplify();
        }

        // The operand replaces this node on every other path, including after an error. Any
        // sequence type set above stays on this discarded node.
        return m_lhs;
    }

    /**
     *  Never called: simplify() always replaces this expression by its operand.
     */
    public final Provider translate(ExecutionPlan plan, Provider opNet) {
        // Not reachable in normal use, because simplify() removes this node before translation.
        throw new UnsupportedOperationException("Always optimized out.");
    }

    /**
     *  Construct a copy of this expression.
     */
    public Sequence copy() throws TLException {
        return new UnaryPlusExpression(this);
    }

    /**
     * Identity folding when one side is a static value. A static left side is never folded. For
     * double and float, only positive zero lets the operand replace the expression. For the other
     * listed opcodes, any zero does.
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
     * Not reachable, because translate() never runs for unary plus and no dispatch is ever needed.
     */
    protected Arithmetic.Dispatch determineResultType(ItemType lhsItem, ItemType rhsItem, boolean allowNative, boolean forceNative) throws TLException {
        throw new UnsupportedOperationException("Always optimized out.");
    }
    
    protected final TypedValue foldDates(int opcode, int targetType) {
        throw new UnsupportedOperationException();
    }
}
