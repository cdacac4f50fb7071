package com.drabenix.xquery.compile.crud;

import com.drabenix.xquery.compile.Expression;

/**
 * The superclass from which all CRUDExpression subclasses are derived
 *
 */
abstract class CRUDExpression extends Expression {
    protected CRUDExpression() {}

    protected CRUDExpression(CRUDExpression other) {
        super(other);
    }

    /**
     * Returns true if the specified flags equal the CRUD operation flag (8).
     * 
     * @param flags
     *            The flags against which this expression is matched.
     */
    public boolean is(int flags) {
        // Only an exact value of 8 matches; other bits set in flags give false.
        return (flags == 8);
    }
}
