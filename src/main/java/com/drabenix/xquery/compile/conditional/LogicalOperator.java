package com.drabenix.xquery.compile.conditional;

/**
 * Lets code ask whether a grammar node acts as "and" or "or" without knowing its concrete class;
 * for LogicExpression the answer follows the flip flag, not the class.
 */
public interface LogicalOperator {
    /**
     * Used to determine if this logic expression is actually the logical
     * <i>or</i> of two sub-expressions, and not a logical <i>and</i>.
     *
     * @return <code>true</code> if this expression should be treated
     *         as the logical <i>or</i>, <code>false</code> otherwise.
     */
    public boolean isOr();

    /**
     * Used to determine if this logic expression is actually a logical
     * <i>and</i> of two sub-expressions, and not a logical <i>or</i>.
     *
     * @return <code>true</code> if this expression should be treated
     *         as the logical <i>and</i>, <code>false</code> otherwise.
     */
    public boolean isAnd();
}
