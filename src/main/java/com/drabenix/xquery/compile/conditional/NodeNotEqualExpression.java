package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.NotEquals;

/**
 * Node comparison that uses the NotEquals operator for both operands; checks, the empty result and
 * translation all come from NodeComparisonExpression.
 */
public class NodeNotEqualExpression extends NodeComparisonExpression {
    public static final int CLASS_ID = getUniqueClassId();

    /**
     * Creates a node not equal comparison.
     *
     * @param lexicalValue an <code>XQueryExpression</code> representing
     *                     the lexical value for this comparison.
     * @param lhs is the left-hand side of the node not equal comparison.
     * @param rhs is the right-hand side of the node not equal comparison.
     */
    public NodeNotEqualExpression(final XQueryExpression lexicalValue, final Sequence lhs,
            final Sequence rhs) {
        // The operator is fixed here; the copy constructor keeps the original's operator.
        super(lexicalValue, lhs, rhs, NotEquals.getInstance());
    }

    /**
     * This is the private copy constructor.
     *
     * @param orig is the original object to be copied.
     * @exception TLException if a compiler error occurs.
     */
    private NodeNotEqualExpression(final NodeNotEqualExpression orig) throws TLException {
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
     * Copies a grammar without also copying inlined subqueries. Trees of
     * AST nodes referenced by lookups are not copied, but pointers to them
     * are.
     *
     * @return is the new object.
     * @exception TLException if a compiler error occurs.
     */
    public Sequence copy() throws TLException {
        // Shares the referenced lookup trees and the operator with the original rather than
        // deep-copying them.
        return new NodeNotEqualExpression(this);
    }
}
