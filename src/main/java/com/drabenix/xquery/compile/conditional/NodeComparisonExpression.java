package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ConditionalExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.NodeCompare;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.verify.CheckNodeSingle;

/**
 * Base of node comparisons ("is" and the other node operators): both operands must be a node or
 * empty, and the operator is fixed when the node is built.
 */
public abstract class NodeComparisonExpression extends ConditionalExpression {
    protected Operator m_operator;


    /**
     * This local constructor creates a concrete NodeComparisonExpression
     * for the desired operator.
     *
     * @param   lexicalValue The expression representing this operator
     * @param   lhs The left hand side operator in the boolean comparison
     * @param   rhs The right hand side operator
     * @param   operator The node comparison operator
     */
    public NodeComparisonExpression(final XQueryExpression lexicalValue, final Sequence lhs,
            final Sequence rhs, final Operator operator) {
        super(lexicalValue, lhs, rhs);

        m_operator = operator;
    }

    /**
     * This is the protected copy constructor.
     *
     * @param orig is the original object to be copied.
     * @exception TLException if a compiler error occurs.
     */
    protected NodeComparisonExpression(final NodeComparisonExpression orig) throws TLException {
        super(orig);

        m_operator = orig.m_operator;
    }

    /**
     * Returns the operator for this expression.
     *
     * @return The operator
     */
    protected final Operator getOperator() {
        return m_operator;
    }

    /**
     * Reduces this Expression to its simplest possible state.
     * Performs the simplification phase.
     *
     * @exception TLException if a compiler error occurs.
     */
    public final Sequence simplify() throws TLException {
        assert (m_lhs != null) : "NodeComparisonExpression::simplify(): m_lhs is null.";
        assert (m_rhs != null) : "NodeComparisonExpression::simplify(): m_rhs is null.";

        m_lhs = m_lhs.simplify();
        m_rhs = m_rhs.simplify();

        final SequenceType lhs = m_lhs.getSequenceType();

        // An empty static type is allowed here; an empty operand makes the whole comparison empty
        // below.
        if (!lhs.isNode() && !lhs.isEmpty()) {
            StaticContext.getInstance().error(TypeException.orderComparisonNotNode(
                    m_lhs.getLexicalValue().toString(), lhs.toString(), getLexicalValue().toString()));
        }

        final SequenceType rhs = m_rhs.getSequenceType();

        if (!rhs.isNode() && !rhs.isEmpty()) {
            StaticContext.getInstance().error(TypeException.orderComparisonNotNode(
                    m_rhs.getLexicalValue().toString(), rhs.toString(), getLexicalValue().toString()));
        }

        // A node comparison with an empty operand yields the empty sequence, which is known at
        // compile time.
        if ((m_lhs.getCount() == 0) || (m_rhs.getCount() == 0)) {
            return Expression.EMPTY;
        }

        return this;
    }

    /**
     * Translates the grammar into an execution plan for this Expression.
     *
     * @return The execution plan for this Expression.
     * @param   plan The The execution plan so far
     * @param   input The input execution so far.
     * @exception TLException if a compiler error occurs.
     */
    public final Provider translate(final ExecutionPlan plan, final Provider input)
            throws TLException {
        // if the lhs or rhs are more than one entry, then we do a
        // check single
        plan.pushState();

        // Each operand is checked at runtime to hold at most one node before it is compared.
        final CheckNodeSingle lhsSingle =
            new CheckNodeSingle(getLexicalValue(), m_lhs.translate(plan, input));
        plan.add(lhsSingle);

        final CheckNodeSingle rhsSingle =
            new CheckNodeSingle(getLexicalValue(), m_rhs.translate(plan, input));
        plan.add(rhsSingle);

        final NodeCompare ph =
            new NodeCompare(getLexicalValue(), lhsSingle, rhsSingle, getOperator());
        plan.add(ph);

        plan.popState();

        return ph;
    }
}
