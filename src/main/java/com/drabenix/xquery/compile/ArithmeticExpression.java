/*
 * Provides the shared compile logic for binary arithmetic operators, with subclasses supplying the
 * operator name, the type rules in determineResultType, literal and date folding, and the fallback
 * dynamic dispatch. simplify first simplifies both operands, then simplifyDefault picks an
 * Arithmetic.Dispatch, sets the result sequence type and, where operands are literals, folds the
 * expression to a LiteralExpression. translate then builds an Arithmetic provider from the
 * dispatch chosen during simplification, so simplify must run before translate. Operands that may
 * yield more than one item are wrapped in CheckAtomic providers. Native arithmetic options and
 * significant digits are read from the shared StaticContext instance.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Arithmetic;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.verify.CheckAtomic;

import java.util.Iterator;

/**
 * A base class that describes binary arithmetic operations.
 *
 */
public abstract class ArithmeticExpression extends BinaryExpression 
{
    /**
     * Chosen during simplifyDefault and reused by translate; stays null if simplification never
     * ran or no valid operand combination was found.
     */
    private Arithmetic.Dispatch m_dispatch;
    /**
     * Set only by flipArguments; it swaps operand order in translateArgs and the argument getters,
     * but simplifyDefault still reads m_lhs and m_rhs directly.
     */
    private boolean m_flipArguments;

    protected static final XSDouble ONE = new XSDouble("1");

    /**
     * Minimum used by determineSignificantDigits when the static context cannot supply a value.
     */
    private static final int SIGNIFICANT_DIGITS = 10;

    protected static final SequenceType XS_DOUBLE =
            new SequenceType(BaseAtomicType.XS_DOUBLE, -4);
    protected static final SequenceType XS_DECIMAL =
            new SequenceType(BaseAtomicType.XS_DECIMAL, -4);
    protected static final SequenceType XS_INTEGER =
            new SequenceType(BaseAtomicType.XS_INTEGER, -4);
    protected static final SequenceType XS_DATE_TIME =
            new SequenceType(BaseAtomicType.XS_DATE_TIME, -4);
    protected static final SequenceType XS_DATE =
            new ImmutableSequenceType(BaseAtomicType.XS_DATE, -4);
    protected static final SequenceType XS_TIME =
            new ImmutableSequenceType(BaseAtomicType.XS_TIME, -4);
    protected static final SequenceType XDT_DAY_TIME_DURATION =
            new ImmutableSequenceType(BaseAtomicType.XDT_DAY_TIME_DURATION,
                                      -4);
    protected static final SequenceType XDT_YEAR_MONTH_DURATION =
            new ImmutableSequenceType(BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                                      -4);
    /**
     * Result type used when no single static dispatch fits the operands.
     */
    protected static final SequenceType ERROR_SEQUENCE_TYPE =
            new ImmutableSequenceType(BaseAtomicType.XDT_UNTYPED_ATOMIC,
                                      -4);
    /**
     * Error code handed to CheckAtomic when an operand produces more than one item at runtime.
     */
    private static final String TOO_MANY_ERROR_CODE = "xq-dynamic-00004";

    /**
     * Construct an unfilled arithmetic expression.
     */
    public ArithmeticExpression()
    {
    }
    
    /**
     * Construct a new ArithmeticExpression.
     *
     * @param parent    the query expression.
     * @param lhs       the left hand argument to the expression.
     * @param rhs       the right hand argument to the expression.
     */
    public ArithmeticExpression(XQueryExpression parent, Sequence lhs, Sequence rhs)
    {
        super(parent, lhs, rhs);
    }

    /**
     * Perform a copy of the given arithemtic expression.
     *
     * @param expr      The arithmetic expression to be copied.
     * @throws TLException 
     */
    protected ArithmeticExpression(ArithmeticExpression expr) throws TLException
    {
        super(expr);
        m_dispatch = expr.m_dispatch;
        m_flipArguments = expr.m_flipArguments;
    }

    /**
     * Simplify this expression.
     * 
     * @return the simplified expression.
     */
    public Sequence simplify() throws TLException
    {
        assert m_lhs != null && m_rhs != null : "ArithmeticExpression::simplify: null side.";

        // Operands are simplified first so that the counts, types and static flags read by
        // simplifyDefault describe the reduced operands.
        simplifySides();
        return simplifyDefault();
    }

    /**
     * Translate this arithmetic expression into a provider tree.  Wrap an
     * operand in a CheckAtomic provider when it may not be of singleton
     * cardinality.
     * 
     * @param context the provider that provides context for the expression.
     * @return the translated expression as a Provider.
     * @throws TLException 
     */
    public Provider translate(ExecutionPlan plan, Provider context) throws TLException
    {
        // The dispatch passed on is the one fixed by simplify; translateArgs applies any flip and
        // the cardinality checks.
        Provider[] args = translateArgs(plan, context);

        Arithmetic a = new Arithmetic(getLexicalValue(), args[0], args[1], m_dispatch);

        plan.add(a);
        return a;
    }
    
    protected Provider[] translateArgs(ExecutionPlan plan, Provider context) throws TLException
    {
        // Reading through the flip here makes a flipped expression evaluate its right operand as
        // the first argument.
        Sequence lhs = m_flipArguments ? m_rhs : m_lhs;
        Sequence rhs = m_flipArguments ? m_lhs : m_rhs;

        SequenceType lhsType = lhs.getSequenceType();
        SequenceType rhsType = rhs.getSequenceType();

        Provider[] result = new Provider[2];

        result[0] = lhs.translate(plan, context);

        // A check is added if either the static type allows several items or the provider itself
        // is not a singleton, so an operand typed with a star occurrence is always wrapped.
        if (lhsType.mayBeMultiple() || !result[0].isSingleton()) {
            result[0] = new CheckAtomic(getLexicalValue(), result[0], TOO_MANY_ERROR_CODE);
            plan.add(result[0]);
        }

        // The left side is translated first, so its providers enter the plan before the right
        // side's.
        result[1] = rhs.translate(plan, context);

        if (rhsType.mayBeMultiple() || !result[1].isSingleton()) {
            result[1] = new CheckAtomic(getLexicalValue(), result[1], TOO_MANY_ERROR_CODE);
            plan.add(result[1]);
        }

        return result;
    }

    /**
     * Takes the static context's value; only if that throws TLException is the fallback used,
     * raised to at least 10, so a fallback of 6 gives 10 while 15 stays 15.
     */
    public static int determineSignificantDigits(int fallback)
    {
        int result;

        try {
            result = StaticContext.getInstance().getSignificantDigits();
        } catch (TLException e) {
            result = (fallback < SIGNIFICANT_DIGITS ? SIGNIFICANT_DIGITS : fallback);
        }

        return result;
    }

    public final Arithmetic.Dispatch getDispatch()
    {
        return m_dispatch;
    }

    /**
     * Flip the left and right hand arguments in the translation of this expression.
     */
    public final void flipArguments()
    {
        m_flipArguments = true;
    }

    /**
     * Retrieve the left hand argument as it is used in the translate() method.
     */
    public final Sequence getLeftArgument()
    {
        return m_flipArguments ? m_rhs : m_lhs;
    }

    /**
     * Retrieve the right hand argument as it is used in the translate() method.
     */
    public final Sequence getRightArgument()
    {
        return m_flipArguments ? m_lhs : m_rhs;
    }

    protected abstract Sequence foldStaticSide(boolean lhsStatic, TypedValue staticValue,
                                               int staticType)
        throws TLException;

    protected abstract void foldLiterals(XSDouble val, XSDouble lhs, XSDouble rhs)
        throws TLException;
    protected abstract void foldLiterals(XSFloat val, XSFloat lhs, XSFloat rhs)
        throws TLException;
    protected abstract void foldLiterals(XSDecimal val, XSDecimal lhs, XSDecimal rhs)
        throws TLException;
    protected abstract void foldLiterals(XSInteger val, XSInteger lhs, XSInteger rhs)
        throws TLException;

    protected abstract TypedValue foldDates(int lhs, int rhs) throws TLException;

    /**
     * Builds an empty value of the common type, promotes both literal operands to the matching
     * type id, and lets the subclass fill the result; both sides must already be
     * LiteralExpressions or the casts fail.
     */
    protected TypedValue foldNumerics(ItemType commonType, int lhsBaseType, int rhsBaseType)
        throws TLException
    {
        TypedValue result = TypedValueFactory.typedValueFor(commonType.getBasicType());

        if (commonType == BaseAtomicType.XS_DOUBLE) {
            foldLiterals((XSDouble) result,
                         (XSDouble) promote(((LiteralExpression) m_lhs).getValue(),
                                            18),
                         (XSDouble) promote(((LiteralExpression) m_rhs).getValue(),
                                            18));
        } else if (commonType == BaseAtomicType.XS_FLOAT) {
            foldLiterals((XSFloat) result,
                         (XSFloat) promote(((LiteralExpression) m_lhs).getValue(),
                                           22),
                         (XSFloat) promote(((LiteralExpression) m_rhs).getValue(),
                                           22));
        } else if (commonType == BaseAtomicType.XS_INTEGER) {
            foldLiterals((XSInteger) result,
                         (XSInteger) promote(((LiteralExpression) m_lhs).getValue(),
                                             33),
                         (XSInteger) promote(((LiteralExpression) m_rhs).getValue(),
                                             33));
        } else if (commonType == BaseAtomicType.XS_DECIMAL) {
            foldLiterals((XSDecimal) result,
                         (XSDecimal) promote(((LiteralExpression) m_lhs).getValue(),
                                             17),
                         (XSDecimal) promote(((LiteralExpression) m_rhs).getValue(),
                                             17));
        } else {
            // With assertions disabled, an unknown common type returns the unfilled value.
            assert false : "ArithmeticExpression::simplifyDefault(): Unknown numeric case.";
        }

        return result;
    }

    protected abstract String getOperatorName();

    protected static int getNativeArithmeticType()
    {
        return StaticContext.getInstance().getNativeArithmetic().getForcedNativeType();
    }

    protected abstract Arithmetic.Dispatch determineResultType(ItemType lhs, ItemType rhs,
                                                               boolean useNative,
                                                               boolean forceNative)
        throws TLException;

    protected abstract boolean includeScale();

    protected abstract Arithmetic.Dispatch useDynamicDispatch();

    /**
     * Returns the value unchanged when it is typed and conforms to the target type; an untyped or
     * nonconforming value is cast into a new value of the target type.
     */
    protected static TypedValue promote(TypedValue val, int targetType) throws TLException
    {
        int origType = val.getTypeId();
        TypedValue result = val;
        StaticContext sc = StaticContext.getInstance();

        if (AnalysisTools.isUntyped(origType) ||
            !AnalysisTools.conformDataType(origType, targetType, sc)) {
            result = TypedValueFactory.typedValueFor(targetType);
            result.castFrom(sc, val);
        }

        return result;
    }

    protected Sequence simplifyDefault() throws TLException
    {
        Sequence result = this;

        // If either argument is empty, so is the result.
        if (m_lhs.getCount() == 0 || m_rhs.getCount() == 0) {
            // For example, adding the empty sequence to 1 simplifies straight to the empty
            // sequence, without any type checking.
            result = Expression.EMPTY;
        } else {
            StaticContext sc = StaticContext.getInstance();
            SequenceType lhsType = m_lhs.getSequenceType();
            SequenceType rhsType = m_rhs.getSequenceType();

            // With several item types on either side, every left and right pairing is tried, and
            // the pairs that have a dispatch contribute a result type.
            if (lhsType.isHeterogeneous() || rhsType.isHeterogeneous()) {
                SequenceType retSeqType = new SequenceType();

                Iterator lhsIt = lhsType.getItemTypes();
                while (lhsIt.hasNext()) {
                    ItemType lhsItemType = (ItemType) lhsIt.next();
                    Iterator rhsIt = rhsType.getItemTypes();
                    while (rhsIt.hasNext()) {
                        Arithmetic.Dispatch dispatch =
                            determineResultType(lhsItemType, (ItemType) rhsIt.next(),
                                                allowNativeArithmetic(),
                                                forceNativeArithmetic());
                        if (dispatch != null) {
                           m_dispatch = dispatch;
                           retSeqType.add(dispatch.getResultType());
                        }
                    }
                }

                // No valid pairing at all is reported as an illegal arithmetic operation.
                if (retSeqType.isEmpty()) {
                    sc.error(TypeException.illegalArithmeticOperation(getOperatorName(),
                                                                      m_lhs.getLexicalValue().toString(),
                                                                      m_lhs.getSequenceType().toString(),
                                                                      m_rhs.getLexicalValue().toString(),
                                                                      m_rhs.getSequenceType().toString()));
                }

                // Heterogeneous operands always end with the subclass's dynamic dispatch and the
                // untyped error sequence type, so the actual operation is picked at runtime.
                m_dispatch = useDynamicDispatch();
                setSequenceType(ERROR_SEQUENCE_TYPE);
                
                return this;
            } else {
                // Atomized types are used, so node operands are judged by their data type rather
                // than the node type.
                SequenceType lhsData = lhsType.fnDataSequenceType(sc, m_lhs.getLexicalValue());
                SequenceType rhsData = rhsType.fnDataSequenceType(sc, m_rhs.getLexicalValue());

                boolean lhsNumeric = lhsData.matchesItemType(BaseAtomicType.FS_NUMERIC, true);
                boolean rhsNumeric = rhsData.matchesItemType(BaseAtomicType.FS_NUMERIC, true);
                boolean bothNumeric = (lhsNumeric && rhsNumeric);
                ItemType retType = null;
                boolean lhsStatic = m_lhs.isStatic();
                boolean rhsStatic = m_rhs.isStatic();

                // An operand whose atomized type is empty is treated as untyped atomic when
                // choosing the dispatch.
                m_dispatch =
                    determineResultType(lhsData.isEmpty() ? BaseAtomicType.XDT_UNTYPED_ATOMIC
                                                          : lhsData.lowestCommonAncestor(),
                                        rhsData.isEmpty() ? BaseAtomicType.XDT_UNTYPED_ATOMIC
                                                          : rhsData.lowestCommonAncestor(),
                                        allowNativeArithmetic(), forceNativeArithmetic());

                // A null dispatch means the subclass rejected the type pair; the expression then
                // carries the error sequence type.
                if (m_dispatch != null) {
                    setSequenceType(new ImmutableSequenceType(m_dispatch.getResultType(),
                                                              -4));
                } else {
                    setSequenceType(ERROR_SEQUENCE_TYPE);
                }

                if (bothNumeric) {
                    // Both numeric operands fold in the common ancestor of the result item type
                    // and xs:integer.
                    retType = getSequenceType().getItemType().lowestCommonAncestor(BaseAtomicType.XS_INTEGER);
                }

                if (lhsStatic && rhsStatic) {
                    TypedValue val;

                    // Folding is numeric when both sides are numeric or one is untyped and the
                    // other numeric; untyped mixes have no retType yet and fold as xs:double.
                    if (bothNumeric || (lhsData.isUntyped() && rhsNumeric)
                                    || (rhsData.isUntyped() && lhsNumeric)) {
                        if (retType == null) {
                            retType = BaseAtomicType.XS_DOUBLE;
                        }
                        val = foldNumerics(retType, lhsData.getBasicType(), rhsData.getBasicType());
                    } else {
                        // Otherwise the subclass tries to fold date and duration operands; null
                        // means it could not fold them.
                        val = foldDates(lhsData.getBasicType(), rhsData.getBasicType());

                        if (val == null) {
                            // An untyped operand defers the decision to runtime through dynamic
                            // dispatch, while typed operands that cannot fold are a type error.
                            if (lhsData.isUntyped() || rhsData.isUntyped()) {
                                m_dispatch = useDynamicDispatch();
                            } else {
                                sc.error(TypeException.illegalArithmeticOperation(getOperatorName(),
                                                                                  m_lhs.getLexicalValue().toString(),
                                                                                  m_lhs.getSequenceType().toString(),
                                                                                  m_rhs.getLexicalValue().toString(),
                                                                                  m_rhs.getSequenceType().toString()));
                            }
                        }
                    }
                    // The expression is replaced only by a non-empty folded value; otherwise it
                    // stays as it is.
                    if (val != null && !val.isEmpty()) {
                        result = new LiteralExpression(val);
                    }
                } else {
                    // With only one or neither side static, a missing dispatch is reported
                    // immediately as an illegal operation.
                    if (m_dispatch == null) {
                        sc.error(TypeException.illegalArithmeticOperation(getOperatorName(),
                                                                          m_lhs.getLexicalValue().toString(),
                                                                          m_lhs.getSequenceType().toString(),
                                                                          m_rhs.getLexicalValue().toString(),
                                                                          m_rhs.getSequenceType().toString()));
                    }

                    if (rhsStatic || lhsStatic) {
                        // The static side is cast to LiteralExpression, so a side that reports
                        // isStatic is expected to be a literal here.
                        TypedValue staticVal = rhsStatic ?  ((LiteralExpression) m_rhs).getValue() :
                                                            ((LiteralExpression) m_lhs).getValue();
                        int staticType = rhsStatic ? rhsData.getBasicType() : lhsData.getBasicType();

                        // For the two type ids checked here, the literal is cast to XSNumeric and
                        // tested for NaN.
                        if ((staticType == 18 || staticType == 22) &&
                            ((XSNumeric) staticVal).isNaN()) {
                            // When the result type is numeric, the whole expression is replaced by
                            // the NaN literal operand; otherwise a not-a-number error is reported.
                            if (m_sequenceType.matchesItemType(BaseAtomicType.FS_NUMERIC, true)) {
                                result = rhsStatic ? m_rhs : m_lhs;
                            } else {
                                sc.error(StaticException.argumentIsNotANumber(getLexicalValue().toString()));
                            }
                        } else if (!rhsData.matchesItemType(BaseAtomicType.XDT_UNTYPED_ATOMIC, true) &&
                                   !lhsData.matchesItemType(BaseAtomicType.XDT_UNTYPED_ATOMIC, true)) {
                            result = foldStaticSide(lhsStatic, staticVal, staticType);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Native arithmetic settings come from the static context and are passed to
     * determineResultType as its two flags.
     */
    protected static boolean allowNativeArithmetic()
    {
        return StaticContext.getInstance().getNativeArithmetic().useNativeArithmetic();
    }

    protected static boolean forceNativeArithmetic()
    {
        return StaticContext.getInstance().getNativeArithmetic().forceNativeArithmetic();
    }

    protected void notifyOfPrecision(int desiredPrecision) throws TLException
    {
        // Forwards this expression and its desired precision to the static context's native
        // arithmetic settings.
        StaticContext.getInstance().getNativeArithmetic().notifyOfPrecision(this, desiredPrecision);
    }
}
