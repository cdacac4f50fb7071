package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ConditionalExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.InstanceOf;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * 'instance of' test of an expression against a sequence type.
 */
public class InstanceofExpression extends ConditionalExpression
{
    public static final int CLASS_ID = getUniqueClassId();
    public static final String CLASS_NAME = "InstanceofExpression";
    /**
     * m_isNegated is always false when constructed and is copied as is; simplify and the plan
     * operator both read it to invert the result.
     */
    public SequenceType m_instanceType;
    public boolean m_isNegated;


    public InstanceofExpression(XQueryExpression lexicalValue, Sequence lhs,
                                SequenceType sequenceType)
    {
        super(lexicalValue, lhs, null);

        m_instanceType = sequenceType;
        m_isNegated = false;

        assert  m_lhs != null;
        assert  m_instanceType != null;
    }


    public int getClassId()
    {
        return CLASS_ID;
    }


    /**
     * copy constructor.
     */
    private InstanceofExpression(InstanceofExpression expr)
                                                        throws TLException
    {
        super(expr);

        m_instanceType = expr.m_instanceType;
        m_isNegated = expr.m_isNegated;
    }


    /**
     * Simplifies the operand and resolves the instance type. If the
     * operand is static, or is known to be empty, the result is replaced
     * by 'true' or 'false'.
     *
     * @exception TLException thrown by runtime errors.
     * @return Sequence with the partial evaluations.
     */
    public final Sequence simplify() throws TLException
    {
        // partial evaluation
        m_lhs = m_lhs.simplify();
        // The type is resolved before its isEmpty, matches and isOptional checks are used below.
        m_instanceType = m_instanceType.resolve();


        if( m_lhs.isStatic() )
        {
            // An empty instance type matches only an operand with zero items; m_isNegated is not
            // applied on this path.
            if( m_instanceType.isEmpty() )
            {
                return (m_lhs.getCount() == 0)?
                       FNTrue.TRUE : FNFalse.FALSE;
            }

            //
            //  sequence type is statically known
            //
            SequenceType sequenceType = m_lhs.getSequenceType();
            // A static operand has a known type, so the match can be decided at compile time and
            // then inverted if negated.
            if( sequenceType.matches(m_instanceType) )
            {
                return m_isNegated ? FNFalse.FALSE : FNTrue.TRUE;
            }
            return m_isNegated ? FNTrue.TRUE : FNFalse.FALSE;
        }

        // This path does not apply m_isNegated either; an operand known to be empty matches only
        // an optional type.
        if( m_lhs.getCount() == 0 )
        {
            // an empty operand matches only an optional type
            return m_instanceType.isOptional()? FNTrue.TRUE : FNFalse.FALSE;
        }

        return this;
    }


    /**
     * Translates the operand and adds an <code>InstanceOf</code>
     * operator over it to the plan.
     *
     * @see com.drabenix.xquery.plan.physical.InstanceOf
     *
     * @exception TLException thrown by runtime errors.
     */
    public final Provider translate(ExecutionPlan plan, Provider input) throws TLException
    {
        // (1) step 1: translate m_lhs sequence:
        //
        Provider metadata = m_lhs.translate(plan, input);

        // (2) step 2: create InstanceOf operator
        //
        InstanceOf instanceOf = new InstanceOf(getLexicalValue(), metadata,
                                            m_instanceType, m_isNegated,
                                            m_lhs.isFNDataApplied());

        // (3) step 3: add it to the plan
        //
        plan.add(instanceOf);

        return instanceOf;
    }



    /**
     * Creates and returns a clone of this object.
     *
     * @exception TLException throws the TL Exception.
     */
    public Sequence copy() throws TLException
    {
        return new InstanceofExpression(this);
    }


    /**
     * Implements abstract method from superclass
     */
    @Override
    protected void notifyFnData()
    {
        // do nothing
    }
}
