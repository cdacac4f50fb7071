/*
 * Refers to the position variable of a binding, typed as a single xs:integer and never static. Its
 * value is not produced through translate, which throws; instead getProvider wraps the binding's
 * provider in a Position, and setBase forwards to the binding's bound sequence when there is one.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Position;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * PositionalExpression represents a reference to an 'at' variable, exposing
 * a provider to retrieve the position within its binding
 */
public class PositionalExpression
    extends Expression
{
    public static final int CLASS_ID = getUniqueClassId();

    /**
     * The binding whose position this expression reports; a copy holds its own copy of it.
     */
    public Variable m_binding;

    public PositionalExpression(Variable binding)
    {
        assert binding != null : "ForExpression(): binding is null.";
        m_binding = binding;
        // Every instance gets the same shared xs:integer sequence type.
        setSequenceType(SEQUENCE_TYPE);
    }

    private PositionalExpression(PositionalExpression expression)
        throws TLException
    {
        super(expression);

        // The binding is copied with copyVariable rather than shared.
        m_binding = expression.m_binding.copyVariable();
    }

    /**
     * No sub-expression is held, so inlining returns this unchanged.
     */
    public final Sequence inline(MetaReferenceSet metaSet)
    {
        // Nothing to inline
        return this;
    }

    public final int getClassId()
    {
        return CLASS_ID;
    }

    final public boolean isStatic()
    {
        // A position differs from one iteration to the next, so this is never static.
        return false;
    }

    public final Sequence simplify()
    {
        return this;
    }

    public void setBase(
        MetaReferenceSet enclosingClause,
        boolean defaultClause,
        SchemaDefinition externalSchema,
        Stack stack)
        throws TLException
    {
        Sequence boundSequence = m_binding.getBoundSequence();
        // Without a bound sequence, nothing is based.
        if (boundSequence != null)
            boundSequence.setBase(enclosingClause, defaultClause, externalSchema, stack);
    }

    public final Provider translate(ExecutionPlan plan, Provider context)
    {
        // Plans must obtain the position through getProvider; translating always throws.
        throw new UnsupportedOperationException();
    }

    public Sequence copy()
        throws TLException
    {
        return new PositionalExpression(this);
    }

    final public Provider getProvider()
    {
        // Each call creates a new Position over the binding's current provider.
        return new Position(m_binding.getProvider());
    }

    static private final SequenceType SEQUENCE_TYPE =
        new SequenceType(BaseAtomicType.XS_INTEGER, -4);
}
