package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.language.XQueryExpression;

/**
 * <pre>
 *
 * BinaryExpression
 *
 * Syntax
 *   expression [op] expression
 *
 * This class handles all the binary expressions in the AST (i.e. Math, Logical, Relational, etc)
 * Generally, these binary operations all need to examine the types of the two operands to ensure
 * legal combinations, apply the necessary atomization/boolean state and apply type
 * promotion/subtyping.  However, their specific actions and needs vary.  To handle this, this
 * abstract class defines the data members and basic operations of all binary AST operations.  The
 * derived classes, contain their own constructor, generated simplify method (if they override this
 * behaviour), and any custom needs for setBase, translate or any other indirectly virtual methods.
 * </pre>
 */

public abstract class BinaryExpression extends Expression {

    // Left hand side of the operation
    protected Sequence m_lhs;

    // Right hand side of the operation
    protected Sequence m_rhs;

    /**
     * Simple constructor
     */
    public BinaryExpression() { }

    /**
     * Standard constructor
     */
    public BinaryExpression(XQueryExpression queryExpression, Sequence lhs, Sequence rhs) {
        super(queryExpression);
        m_lhs = lhs;
        m_rhs = rhs;
    }

    /**
     * @param binaryExpression deep copy from this binary expression object
     * @throws TLException
     */
    protected BinaryExpression(BinaryExpression binaryExpression)
        throws TLException
    {
        super(binaryExpression);
        // Each side is copied deeply so the copy and the original can be simplified or inlined on
        // their own. The right side may be null, as in unary forms.
        m_lhs =
            binaryExpression.m_lhs != null ? binaryExpression.m_lhs.copy() : null;
        m_rhs =
            binaryExpression.m_rhs != null ? binaryExpression.m_rhs.copy() : null;
    }

    /**
     * @return Sequence left hand side
     */
    public Sequence getLeftHandSide() {
        return m_lhs;
    }

    /**
     * @return Sequence right hand side
     */
    public Sequence getRightHandSide() {
        return m_rhs;
    }

    /**
     * Set the new expression for the left sequence
     * @param lhs
     */
    public void setLeftHandSide(Sequence lhs) {
        m_lhs = lhs;
    }

    /**
     * Set the new expression for the right sequence
     * @param rhs
     */
    public void setRightHandSide(Sequence rhs) {
        m_rhs = rhs;
    }

    /*
     * @see com.drabenix.xquery.compile.Sequence#is(int)
     */
    public boolean is(int expressionType) {

        boolean retval = false;

        switch (expressionType) {

        // Only types 5 and 13 are asked of the operands; any other type is false for every binary
        // expression.
        case 5:
        case 13:
            // Dereferences m_lhs without a check; callers must have set a left side.
            retval = m_lhs.is(expressionType) || (m_rhs != null && m_rhs.is(expressionType));
            break;

        // otherwise false
        }

        return retval;
    }

    /**
     * Notify itself that it is unordered; propagate this to children
     */
     public void setIsUnordered(boolean isUnordered) {
        super.setIsUnordered(isUnordered);
        if (m_lhs != null) {
            m_lhs.setIsUnordered(isUnordered);
        }
        if (m_rhs != null) {
            m_rhs.setIsUnordered(isUnordered);
        }
     }

    /**
     * @see com.drabenix.xquery.compile.Expression#setBase(
     *  com.drabenix.xquery.compile.MetaReferenceSet, boolean, com.drabenix.xquery.common.SchemaDefinition,
     *  com.drabenix.util.Stack)
     */
    public void setBase(
        MetaReferenceSet columnSet,
        boolean namespaceAware,
        SchemaDefinition schemaScope,
        Stack passedParams)
        throws TLException
    {

        // all Binary Expressions must have a left hand side
        assert m_lhs != null : "Binary Expression contains a null left side.";

        // resolve self if necessary
        if (m_sequenceType != null) {
            // The own type is resolved before the children are visited.
            m_sequenceType.resolve();
        }

        // route these messages
        m_lhs.setBase(columnSet, namespaceAware, schemaScope, passedParams);

        if (m_rhs != null) {
            m_rhs.setBase(columnSet, namespaceAware, schemaScope, passedParams);
        }
    }

    /*
     * @see ColumnExpression#inline
     *
     */
    public Sequence inline(MetaReferenceSet columnSet) throws TLException {
        m_lhs = m_lhs.inline(columnSet);

        if (m_rhs != null) {
            m_rhs = m_rhs.inline(columnSet);
        }

        return this;
    }

    /*
     * @see Sequence#containsPositionTest
     *
     */
    public boolean containsPositionTest() {
        return (m_lhs != null && m_lhs.containsPositionTest())
                || (m_rhs != null && m_rhs.containsPositionTest());

    }

    /**
     * Simplifies the left hand side and right hand side of the binary
     * expression and then notifies them of fn:data.
     * @see com.drabenix.xquery.compile.functions.Convertable#simplify()
     */
    protected final void simplifySides() throws TLException {

        // Both sides are simplified before fn:data is signalled, so the notice reaches the
        // simplified nodes, not the replaced ones.
        m_lhs = m_lhs.simplify();

        m_rhs = (m_rhs != null) ? m_rhs.simplify() : m_rhs;

        notifyFnData();
    }


    /**
     * The default behaviour is to propagate this message to the children.
     * This behaviour is overridden by some binary expressions.
     */
    protected void notifyFnData() throws TLException {
        // Subclasses that must not atomize their operands override this to stop the propagation.
        m_lhs.callFnData();

        if (m_rhs != null) {
            m_rhs.callFnData();
        }
    }
}
