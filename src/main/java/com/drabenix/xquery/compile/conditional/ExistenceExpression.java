package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ConditionalExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Exists;
import com.drabenix.xquery.plan.physical.Provider;

/**
 *   Existence test over a single operand, translated to an
 *   <code>Exists</code> physical operator.
 */
public class ExistenceExpression extends ConditionalExpression
{
    public static final int CLASS_ID = getUniqueClassId();

    public ExistenceExpression(XQueryExpression lexicalValue, Sequence rhs)
    {
        // The single operand is passed in the lhs slot and rhs is null, so all later code works on
        // m_lhs.
        super(lexicalValue, rhs, null);
    }


    public final int getClassId()
    {
        return CLASS_ID;
    }


    /**
     * copy constructor.
     */
    private ExistenceExpression(ExistenceExpression expr) throws TLException
    {
        super(expr);
    }




    /**
     * Simplifies the operand; the expression itself is always
     * evaluated at runtime.
     *
     * @exception TLException thrown by runtime errors.
     * @return this expression.
     */
    public final Sequence simplify() throws TLException
    {
        // no matter what is the simplification of the rhs sequence
        // we still have to do all the computations at the runtime phase

        // partially evaluate all arguments
        m_lhs = m_lhs.simplify();

        return this;
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    public final boolean isStatic()
    {
        // Returning false keeps the optimiser from replacing the expression with a computed
        // constant.
        return false;
    }



    /**
     * Creates and returns a clone of this object.
     *
     * @exception TLException throws the TL Exception.
     */
    public Sequence copy() throws TLException
    {
        return new ExistenceExpression(this);
    }


    /**
     * Translates the operand and adds an <code>Exists</code> operator
     * over it to the plan.
     *
     * @see com.drabenix.xquery.plan.physical.Exists
     *
     * @exception TLException thrown by runtime errors.
     */
    public final Provider translate(ExecutionPlan plan, Provider input) throws TLException
    {
        // The operand must be translated first so that its provider can feed the Exists operator.
        Provider metadata = m_lhs.translate(plan, input);

        // The true flag and the operand provider are passed to Exists as is; the result of
        // plan.add is returned cast to Provider.
        return (Provider) plan.add(new Exists(getLexicalValue(), true, metadata));
    }
}
