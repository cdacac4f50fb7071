package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.compile.ConditionalExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.logical.Restrict;

/**
 * Base of the and/or nodes. Before simplification an AND tree is rewritten toward disjunctive
 * normal form; m_isOpposite then marks a node whose class says one operator while it now stands
 * for the other.
 */
public abstract class LogicExpression extends ConditionalExpression implements LogicalOperator {
    private boolean m_isNormalized;
    private boolean m_isOpposite;
    private boolean m_isLHSSimplified;
    private boolean m_isRHSSimplified;
    private Restrict[] m_restrictionLeft;
    private Restrict[] m_restrictionRight;

    /**
     * Create an expression that involves logic operators including
     * <code>and</code> and <code>or</code>.
     *
     * @param   lexicalValue The expression representing this operator
     * @param   lhs The left hand side operator in the logic comparison
     * @param   rhs The right hand side operator
     */
    public LogicExpression(final XQueryExpression lexicalValue, final Sequence lhs,
            final Sequence rhs) {
        super(lexicalValue, lhs, rhs);
        // One-slot arrays so several expressions can share the same restriction slot by reference
        // after normalization splits an operand.
        m_restrictionLeft = new Restrict[1];
        m_restrictionRight = new Restrict[1];
    }

    /**
     * Create an expression that involves logic operators including
     * <code>and</code> and <code>or</code>.
     *
     * @param   lexicalValue    the expression representing this operator
     * @param   lhsCompare      the expression from which to take the LHS
     * @param   useLHS          a flag indicating if lhsCompare's LHS should be used
     * @param   rhsCompare      the expression from which to take the RHS
     * @param   useRHS          a flag indicating if rhsCompare's LHS should be used
     * @param   isNormalized    a flag indicating if this expression is already normalized
     */
    protected LogicExpression(final XQueryExpression lexicalValue,
            final LogicExpression lhsCompare, final boolean useLHS,
            final LogicExpression rhsCompare, final boolean useRHS,
            final boolean isNormalized) {
        super(lexicalValue, useLHS ? lhsCompare.m_lhs : lhsCompare.m_rhs,
            useRHS ? rhsCompare.m_lhs : rhsCompare.m_rhs);

        m_isNormalized = isNormalized;
        m_isLHSSimplified = m_isRHSSimplified = true;
        // The restriction slots are shared, not copied, with the source expression, so duplicate
        // detection stays common to every copy of the same operand.
        m_restrictionLeft = useLHS ? lhsCompare.m_restrictionLeft : lhsCompare.m_restrictionRight;
        m_restrictionRight = useRHS ? rhsCompare.m_restrictionLeft : rhsCompare.m_restrictionRight;
    }

    /**
     * Create an expression that involves logic operators including
     * <code>and</code> and <code>or</code>.
     *
     * @param   lexicalValue    the expression representing this operator
     * @param   compare         the expression from which to take the LHS
     * @param   useLHS          a flag indicating if compare's LHS should be used
     * @param   rhs             the right hand side operand
     * @param   isNormalized    a flag indicating if this expression is already normalized
     */
    protected LogicExpression(final LogicExpression lexicalValue, final LogicExpression compare,
            final boolean useLHS, final Sequence rhs, final boolean isNormalized) {
        super(lexicalValue.getLexicalValue(), useLHS ? compare.m_lhs
                                                     : compare.m_rhs, rhs);

        m_isNormalized = isNormalized;
        m_isLHSSimplified = m_isRHSSimplified = true;
        m_restrictionLeft = useLHS ? compare.m_restrictionLeft
                                   : compare.m_restrictionRight;
        // Taken from the expression being rewritten, so its right slot keeps being shared with the
        // new node.
        m_restrictionRight = lexicalValue.m_restrictionRight;
    }

    /**
     * Create an expression that involves logic operators including
     * <code>and</code> and <code>or</code>.
     *
     * @param   lexicalValue    the expression representing this operator
     * @param   lhs             the left hand side operand
     * @param   compare         the expression from which to take the RHS
     * @param   useLHS          a flag indicating if compare's LHS should be used
     * @param   isNormalized    a flag indicating if this expression is already normalized
     */
    protected LogicExpression(final LogicExpression lexicalValue, final Sequence lhs,
            final LogicExpression compare, final boolean useLHS, final boolean isNormalized) {
        super(lexicalValue.getLexicalValue(), lhs, useLHS ? compare.m_lhs
                                                          : compare.m_rhs);

        m_isNormalized = isNormalized;
        m_isLHSSimplified = m_isRHSSimplified = true;
        m_restrictionLeft = lexicalValue.m_restrictionLeft;
        m_restrictionRight = useLHS ? compare.m_restrictionLeft : compare.m_restrictionRight;
    }

    /**
     * This is the protected copy constructor.
     *
     * @param orig is the original object to be copied.
     * @exception TLException if a compiler error occurs.
     */
    protected LogicExpression(final LogicExpression orig) throws TLException {
        super(orig);

        m_isNormalized = orig.m_isNormalized;
        m_isOpposite = orig.m_isOpposite;
        // A copy starts with fresh empty slots rather than sharing the original's; the simplified
        // flags stay false so the copy is simplified again.
        m_restrictionLeft = new Restrict[1];
        m_restrictionRight = new Restrict[1];
    }

    /**
     * Reduces this Expression to its simplest possible state.
     * Declare variables that must be dereferenced in this Expression.
     * This may perform operations (and create new expressions) to simplify
     * dereferenced variables as much as possible.
     *
     * @param   set the metadata reference set.  This operation may update
     *          the reference set.
     * @exception   TLException if a compiler error occurs.
     */
    public Sequence inline(final MetaReferenceSet set) throws TLException {
        // Inlining can change either side, so both must be simplified again.
        m_isLHSSimplified = m_isRHSSimplified = false;

        return super.inline(set);
    }

    /**
     * Get the actual lexical value for this expression.
     *
     * @return the lexical value of this expression.
     */
    public final XQueryExpression getLexicalValue() {
        // Nodes built by normalization get no lexical value; one is built on first request and
        // cached.
        if (super.getLexicalValue() == null) {
            makeLexicalValue(null);
        }

        return super.getLexicalValue();
    }

    /**
     * Identifies the metadata type of this member; 7 is the logical infix
     * grammar type.
     *
     * @param metadataId the metadata type to check against
     * @return true if this member is of the specified metadata type.
     */
    public boolean is(final int metadataId) {
        // Every logic expression reports grammar type 7; isLogicalOperator and isLogicalOrOperator
        // depend on this.
        return (metadataId == 7);
    }

    /**
     * Reduces this Expression to its simplest possible state.
     * Perform simplifications directly on the variables.  For example,
     * if there is a lookup for a variable, attempt to convert that lookup
     * into an inline expression.  This creates more requests for the
     * optimizer to work with.
     *
     * @exception TLException if a compiler error occurs.
     */
    public Sequence simplify() throws TLException {
        LogicExpression expr = this;

        if (!m_isNormalized) {
            boolean simplify = true;

            // Only an AND with a logical operand can need distribution; normalize() simplifies the
            // operands itself, so the plain simplification below is skipped then.
            if (isAnd() && (isLogicalOperator(m_lhs) || isLogicalOperator(m_rhs))) {
                // the AND expression is not normalized
                // normalize the () or ()
                simplify = false;
                expr = normalize();
            }

            // Set even when normalize() ran, so a second call does not normalize again.
            m_isNormalized = true;

            if (simplify) {
                m_lhs = m_lhs.simplify();
                m_isLHSSimplified = true;
                m_rhs = m_rhs.simplify();
                m_isRHSSimplified = true;
            }
        }

        // only simplify either side if we haven't done it already
        if (!isLHSSimplified()) {
            // if the lhs is a logic operator, make sure we simplify !!
            if (isLogicalOperator(m_lhs)) {
                LogicExpression lhsOper = (LogicExpression) m_lhs.itemAt(0);

                // Marks the nested expression's own side stale so its simplify() redoes that side
                // instead of taking the cached result.
                lhsOper.forceSimplification(true);
            }

            m_lhs = m_lhs.simplify();
            m_isLHSSimplified = true;
        }

        if (!isRHSSimplified()) {
            // if the rhs is a logic operator, make sure we simplify !!
            if (isLogicalOperator(m_rhs)) {
                LogicExpression rhsOper = (LogicExpression) m_rhs.itemAt(0);

                rhsOper.forceSimplification(false);
            }

            m_rhs = m_rhs.simplify();
            m_isRHSSimplified = true;
        }

        // Operator-specific folding is done on the normalized root, which may differ from this.
        return expr.simplifyImpl();
    }

    /**
     * Used to determine if this logic expression is actually the logical
     * <i>or</i> of two sub-expressions, and not a logical <i>and</i>.
     *
     * @return <code>true</code> if this expression should be treated
     *         as the logical <i>or</i>, <code>false</code> otherwise.
     */
    public boolean isOr() {
        // Both isOr and isAnd here only return the flip flag; subclasses decide what each means.
        return isOpposite();
    }

    /**
     * Used to determine if this logic expression is actually a logical
     * <i>and</i> of two sub-expressions, and not a logical <i>or</i>.
     *
     * @return <code>true</code> if this expression should be treated
     *         as the logical <i>and</i>, <code>false</code> otherwise.
     */
    public boolean isAnd() {
        return isOpposite();
    }

    /**
     * Performs the operator specific simplification once the operands
     * have been simplified.
     *
     * @return The Sequence containing the simplified expression.
     * @exception TLException if a compiler error occurs.
     */
    protected abstract Sequence simplifyImpl() throws TLException;

    /**
     * Determines if a particular grammar is a logical expression or not.
     *
     * @param grammar The grammar being checked
     * @return <code>true</code> if the element is a logical infix expression,
     *         <code>false</code> otherwise.
     */
    protected static boolean isLogicalOperator(final Sequence grammar) {
        return grammar.is(7);
    }

    /**
     * Determines if a particular grammar is a logical <i>or</i> expression or not.
     *
     * @param grammar The grammar being checked
     * @return <code>true</code> if the element is a logical infix <i>or</i>
     *         expression, <code>false</code> otherwise.
     */
    private static boolean isLogicalOrOperator(final Sequence grammar) {
        // The cast needs the grammar to be the logic expression itself, while other code reaches
        // it through itemAt(0).
        return grammar.is(7) && ((LogicalOperator) grammar).isOr();
    }

    /**
     * Makes our expression a-la Disjunctive Normal Form.  Thus, all
     * <i>and</i> conditions are aligned at top level.<br>
     * For example, <code> a and (b or c) </code> becomes
     * <code> (a and b) or (a and c) </code>.<br>
     *
     * @return the normalized form of the AND expression
     * @exception TLException if a compiler error occurs.
     */
    private LogicExpression normalize() throws TLException {
        // use a stack to normalize
        LogicExpression expr = this;
        final Stack<Sequence> stack = new Stack<Sequence>();
        stack.push(this);

        // Depth-first walk: an unnormalized operand is pushed and handled before its parent is
        // looked at again, and a node is popped only once nothing in it needs distributing.
        while (!stack.isEmpty()) {
            // the first time we really deal with <code> this </code>
            expr = (LogicExpression) stack.peek();

            boolean lhsNorm = checkIsNormalized(stack, expr, true);
            boolean rhsNorm = checkIsNormalized(stack, expr, false);

            if (lhsNorm && rhsNorm) {
                if (!expr.isAnd() || expr.m_isNormalized) {
                    // we got to a point where there's no more normalization
                    // to be done
                    stack.pop();
                } else {
                    // both sides have been normalized
                    // check if they are logical ORs, in which case we have to
                    // apply this double AND normalization
                    final Sequence lhs = expr.m_lhs;
                    final boolean isLHSOR = isLogicalOrOperator(lhs);
                    final Sequence rhs = expr.m_rhs;
                    final boolean isRHSOR = isLogicalOrOperator(rhs);

                    // (a or b) and (c or d) becomes ((a and c) or (a and d)) or ((b and c) or (b
                    // and d)); the four AND terms are pushed so each is normalized in turn.
                    if (isLHSOR && isRHSOR) {
                        // only do the double normalization if both are
                        // logical ORs

                        final LogicExpression lhsOR = (LogicExpression) lhs.itemAt(0);
                        final LogicExpression rhsOR = (LogicExpression) rhs.itemAt(0);

                        final AndExpression lhsORexhs =
                                new AndExpression(getLexicalValue(), lhsOR, true, rhsOR, true, false);
                        final AndExpression lhsOrRhs =
                                new AndExpression(getLexicalValue(), lhsOR, true, rhsOR, false, false);
                        final AndExpression rhsOrLhs =
                                new AndExpression(getLexicalValue(), lhsOR, false, rhsOR, true, false);
                        final AndExpression rhsOrRhs =
                                new AndExpression(getLexicalValue(), lhsOR, false, rhsOR, false, false);

                        stack.push(lhsORexhs);
                        stack.push(lhsOrRhs);
                        stack.push(rhsOrLhs);
                        stack.push(rhsOrRhs);

                        expr.m_lhs =
                                (new OrExpression(getLexicalValue(), lhsORexhs, lhsOrRhs)).markAsNormalized();
                        expr.m_rhs =
                                (new OrExpression(getLexicalValue(), rhsOrLhs, rhsOrRhs)).markAsNormalized();

                        // The node keeps its AND class but now joins two ORs, so it is flagged as
                        // standing for the opposite operator.
                        expr.m_isOpposite = true;
                    } else if (isLHSOR) {
                        LogicExpression lhsOR = (LogicExpression) lhs.itemAt(0);

                        // (a or b) and c becomes (a and c) or (b and c).
                        expr.m_lhs = new AndExpression(expr, lhsOR, true, rhs, false);
                        expr.m_rhs = new AndExpression(expr, lhsOR, false, rhs, false);

                        stack.push(expr.m_lhs);
                        stack.push(expr.m_rhs);

                        expr.m_isOpposite = true;
                    } else if (isRHSOR) {
                        LogicExpression rhsOR = (LogicExpression) rhs.itemAt(0);

                        // a and (b or c) becomes (a and b) or (a and c).
                        expr.m_lhs = new AndExpression(expr, lhs, rhsOR, true, false);
                        expr.m_rhs = new AndExpression(expr, lhs, rhsOR, false, false);

                        stack.push(expr.m_lhs);
                        stack.push(expr.m_rhs);

                        expr.m_isOpposite = true;
                    } else {
                        // there is no need to reorder these, etc.
                        stack.pop();
                    }
                }

                // Set only when both sides were already normalized; otherwise the node stays on
                // the stack and is looked at again.
                expr.m_isNormalized = true;
            }
        }

        // Returns the last node taken from the stack.
        return expr;
    }

    /**
     * Check if a tree is aligned at AND level (the same as being normalized,
     * in Boolean terms.
     *
     * @param stack the stack of pending normalization
     * @param checkExpr the expression being checked for its normalized content
     * @param checkSide the side being checked
     *
     * @return true if the AND is full normalized
     * @exception TLException if a compiler error occurs.
     */
    private static boolean checkIsNormalized(final Stack<Sequence> stack,
            final LogicExpression checkExpr, final boolean checkSide) throws TLException {
        boolean normalized = true;

        // checkSide true means the left operand.
        final Sequence comp = checkSide ? checkExpr.m_lhs : checkExpr.m_rhs;

        if (isLogicalOperator(comp)) {
            LogicExpression orExpr = (LogicExpression) comp.itemAt(0);

            // An unnormalized nested logic operand is pushed and this side is reported as not yet
            // normalized, so the caller comes back to it later.
            if (!orExpr.m_isNormalized) {
                stack.push(orExpr);
                normalized = false;
            }
        } else {
            // we can only simplify a non-OR expr if we know this
            // side is not "outdated"
            if (checkSide) {
                if (!checkExpr.m_isLHSSimplified) {
                    checkExpr.m_lhs = comp.simplify();
                    checkExpr.m_isLHSSimplified = true;
                }
            } else {
                if (!checkExpr.m_isRHSSimplified) {
                    checkExpr.m_rhs = comp.simplify();
                    checkExpr.m_isRHSSimplified = true;
                }
            }
        }

        return normalized;
    }

    /**
     * Gets the expression that represents the actual expression being
     * represented.  If <code> m_isOpposite </code> is true, the expression
     * "flips". I.e. for a logical <i>and</i> we return a logical <i>or</i>.
     *
     * @return the actual expression being represented
     */
    protected final LogicExpression getActualExpression() {
        return m_isOpposite ? getOpposite() : this;
    }

    /**
     * Gets the expression that represents the opposite of the actual
     * expression being represented.  Following the same rules as
     * <code> getActualExpression(...) </code>, this expression
     * corresponds to the logical <i>and</i> for the logical <i>or</i>.
     * I.e. This method retrieves the opposite expression of the one that
     * actually represents <code> this </code>.
     *
     * @return the opposite of the actual expression being represented
     */
    protected abstract LogicExpression getOpposite();

    /**
     * Constructs a cached lexical value for this normalized logic expression.
     *
     * @param buffer in which to construct the expression, if non-null
     */
    protected final void makeLexicalValue(UnsyncStringBuffer buffer) {
        // With no buffer the text is built standalone, with a marker comment, and cached;
        // otherwise it is appended into a parent's buffer and only this node's span, from start,
        // is kept.
        final boolean isCached = (buffer == null);

        final int start;

        if (isCached) {
            start = 0;
            buffer = new UnsyncStringBuffer();
            buffer.append("(: compiler normalized :) ");
        } else {
            start = buffer.length();
        }

        buffer.append("( ");

        makeLexicalValue(buffer, m_lhs);
        // The word is flipped when m_isOpposite is set, so the text shows the operator the node
        // now stands for.
        buffer.append(isAnd() ^ m_isOpposite ? " and "
                                             : " or ");
        makeLexicalValue(buffer, m_rhs);

        buffer.append(" )");

        if (isCached) {
            setLexicalValue(new XQueryExpression(buffer));
        } else {
            setLexicalValue(new XQueryExpression(buffer.getSubSequence(start, buffer.length())));
        }
    }

    /**
     * Constructs cached lexical value for the given side of this normalized
     * logic expression.
     *
     * @param buffer in which to construct the expression.
     * @param operand of the logic expression.
     */
    private static void makeLexicalValue(final UnsyncStringBuffer buffer, final Sequence operand) {
        assert (buffer != null);
        assert (operand != null);

        if (isLogicalOperator(operand)) {
            LogicExpression oper = (LogicExpression) operand.itemAt(0);

            oper.makeLexicalValue(buffer);
        } else {
            buffer.append(operand.getLexicalValue());
        }
    }

    /**
     * Identifies whether this logic expression is inverted to "compensate" for
     * the necessity to build a normalized AND tree.
     *
     * @return <code>true</code> if this is the opposite of the actual
     *         expression, <code>false</code> otherwise.
     */
    protected final boolean isOpposite() {
        return m_isOpposite;
    }

    /**
     * Identifies whether this logic expression has been normalized to
     * facilitate optimizing a full Boolean expression
     *
     * @return <code>true</code> if has this logic expression been normalized,
     *         <code>false</code> otherwise.
     */
    protected final boolean isNormalized() {
        return m_isNormalized;
    }

    /**
     * Checks the given side of this logic expression for duplicates.
     *
     * @param restrict for the operand of the logic expression.
     * @param isLHS flag that identifies the LHS/RHS of the logic expression.
     */
    protected final void checkForDuplicates(final Restrict restrict,
            final boolean isLHS) {
        assert (m_restrictionLeft != null);
        assert (m_restrictionRight != null);

        checkForDuplicates(isLHS ? m_restrictionLeft
                                 : m_restrictionRight, restrict);
    }

    /**
     * Mark the findings of a duplicate(s) check in the given restriction
     * against the contents of the restriction list.
     *
     * @param restrictionList to compare.
     * @param restrict for the LHS/RHS operand being checked for duplicates.
     */
    private static void checkForDuplicates(final Restrict[] restrictionList,
            final Restrict restrict) {
        // The first restriction seen for a side becomes the reference; any later, different one is
        // linked to it as its original.
        if (restrictionList[0] == null) {
            restrictionList[0] = restrict;
        } else if (restrictionList[0] != restrict) {
            // it is not possible that 'restrict' be earlier in the
            // document than our current lhs restriction
            assert (!restrict.precedes(restrictionList[0]));

            restrict.setOriginal(restrictionList[0]);
        }
    }

    /**
     * Mark this expression as normalized, even if it isn't.
     *
     * @return <code>this</code> expression
     */
    protected final LogicExpression markAsNormalized() {
        // Used on OR nodes built by normalize() from already distributed terms, so they are not
        // walked again.
        m_isNormalized = true;

        return this;
    }

    /**
     * Swap expressions if their normalized forms are right.
     */
    protected final void checkOpposites() {
        // Replaces a flipped logic operand with the expression for the operator it actually stands
        // for.
        if (m_lhs.is(7)) {
            m_lhs = ((LogicExpression) m_lhs).getActualExpression();
        }

        if (m_rhs.is(7)) {
            m_rhs = ((LogicExpression) m_rhs).getActualExpression();
        }
    }

    /**
     * Determine if the left operand has been simplified.
     *
     * @return <code>true</code> if the MAH non-normalized LHS is simplified.
     */
    private boolean isLHSSimplified() {
        // True only when this side's flag and any nested logic operand's own flags are all set.
        return m_isLHSSimplified && isSimplified(m_lhs);
    }

    /**
     * Determine if the right operand has been simplified.
     *
     * @return <code>true</code> if the MAH non-normalized RHS is simplified.
     */
    private boolean isRHSSimplified() {
        return m_isRHSSimplified && isSimplified(m_rhs);
    }

    /**
     * Determine if this operand has been simplified.  If the operand is
     * a Boolean Expression, check that those operands too have been
     * simplified.
     *
     * @param compare operand to check.
     * @return <code>true</code> if all involved operands have been simplified.
     */
    private static boolean isSimplified(final Sequence compare) {
        boolean simplified = true;

        if (isLogicalOperator(compare)) {
            assert (compare.getCount() == 1);

            final LogicExpression oper = (LogicExpression) compare.itemAt(0);

            // Looks only one level deep.
            simplified =
                oper.m_isLHSSimplified && oper.m_isRHSSimplified;
        }

        return simplified;
    }

    /**
     * Force a simplification in one of the sides.
     *
     * @param isLHS indicating if we want the LHS or RHS to be simplified.
     */
    private void forceSimplification(final boolean isLHS) {
        if (isLHS) {
            m_isLHSSimplified = false;
        } else {
            m_isRHSSimplified = false;
        }
    }
}
