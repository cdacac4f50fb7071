/*
 * Models a query argument as a compile-time variable whose value lives in m_boundSequence, which
 * points back at the variable itself until a real sequence is bound. Nested scopes can push
 * replacement variables with override and remove them with endOverride; while any override is
 * outstanding, getBoundSequence, getForCurrentScope and isInlineable answer from the most recently
 * pushed one. translate and compose return the provider stored by setProvider, so setProvider must
 * run before either is called. copyVariable shares the bound sequence, while copy duplicates it,
 * and both register the new variable with the static context.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * A variable used to hold the value of an argument passed into the xquery.
 *
 */
public class ArgumentVariable extends Expression implements Variable
{
    /**
     * Obtained once per class from getUniqueClassId and returned by getClassId.
     */
    public static final int CLASS_ID = getUniqueClassId();

    private QName m_name;
    private Provider m_provider;
    private Sequence m_boundSequence;
    /**
     * Changed only by reference and dereference; nothing stops it going below zero.
     */
    private int m_referenceCount;
    /**
     * Created lazily by the first override; null and empty both mean no override is outstanding.
     */
    private Stack m_overrideStack;

    private static final SequenceType DEFAULT_SEQUENCE_TYPE = ImmutableSequenceType.ITEM_STAR;

    public ArgumentVariable(QName name, SequenceType type)
    {
        m_name = name;
        // A self-reference marks the variable as having no separate bound sequence; the copy
        // constructor tests for it.
        m_boundSequence = this;

        setSequenceType(type != null ? type : DEFAULT_SEQUENCE_TYPE);
    }

    private ArgumentVariable(ArgumentVariable v, boolean shareBinding) throws TLException
    {
        super(v);
        m_name = v.m_name;

        // An unbound source must yield a copy that points to itself, not to the source, or the
        // copy would read the original's state.
        if (v.m_boundSequence != v) {
            if (shareBinding) {
                m_boundSequence = v.m_boundSequence;
            } else {
                m_boundSequence = v.m_boundSequence.copy();
            }
        } else {
            m_boundSequence = this;
        }

        // Each copy registers itself as a binding in the current static context.
        StaticContext.getInstance().setBinding(this);
    }

    public void resolve() throws TLException
    {
    }

    public final boolean isExternal()
    {
        return false;
    }

    public Sequence getBoundSequence()
    {
        Sequence result = m_boundSequence;

        // The top of the stack is the innermost scope, so the latest override wins over the
        // variable's own binding.
        if (m_overrideStack != null && !m_overrideStack.isEmpty()) {
            result = ((Variable) m_overrideStack.peek()).getBoundSequence();
        }

        return result;
    }    

    public void setProvider(Provider p)
    {
        m_provider = p;
    }

    public boolean isExactlyOne()
    {
        return false;
    }

    public Provider getProvider()
    {
        return m_provider;
    }

    public QName getName()
    {
        return m_name;
    }

    public Variable copyVariable() throws TLException
    {
        return new ArgumentVariable(this, true);
    }

    public final Variable getForCurrentScope()
    {
        return (m_overrideStack == null || m_overrideStack.isEmpty()) ? this
                                             : (Variable) m_overrideStack.peek();
    }

    public void connectRestriction(ExecutionPlan plan)
    {
    }

    public Sequence copy() throws TLException
    {
        return new ArgumentVariable(this, false);
    }

    public int getClassId()
    {
        return CLASS_ID;
    }

    public boolean isStatic()
    {
        return false;
    }

    public Sequence simplify()
    {
        return this;
    }

    /**
     * Inlining wraps this variable in a CastExpression to its declared sequence type.
     */
    public Sequence inline(MetaReferenceSet current)
    {
        return new CastExpression(getLexicalValue(), false, m_sequenceType, this);
    }

    public void setBase(MetaReferenceSet current, boolean provideKnownQuery,
                        SchemaDefinition base, Stack trail)
    {
    }

    public Provider translate(ExecutionPlan plan, Provider context)
    {
        // The assertion only fires with assertions enabled; otherwise a missing setProvider call
        // yields null.
        assert (m_provider != null) : "ArgumentVariable.translate(): provider is null";
        return m_provider;
    }
    
    // Same as translate
    public Provider compose(ExecutionPlan plan, Provider context)
    {
        assert (m_provider != null) : "ArgumentVariable.compose(): provider is null";
        return m_provider;
    }

    public MetaReferenceSet getMetaInfo()
    {
        // Only node-typed variables report meta information; every other type gives null.
        return (getSequenceType().isNode() ? verifyGenericallyDecorated() : null);
    }

    public boolean mayBeMultiple()
    {
        return m_sequenceType.mayBeMultiple();
    }

    public final void resolveSequenceType() throws TLException
    {
        // A null type falls back to ITEM_STAR, matching the constructor's default.
        if (m_sequenceType == null) {
            m_sequenceType = ImmutableSequenceType.ITEM_STAR;
        } else {
            m_sequenceType = m_sequenceType.resolve();
        }
    }

    public final boolean isInlineable()
    {
        boolean result = false;

        // Without an override the argument is never inlineable; with one, the answer comes from
        // the top override.
        if (m_overrideStack != null && !m_overrideStack.isEmpty()) {
            result = ((Variable) m_overrideStack.peek()).isInlineable();
        }

        return result;
    }
    
    public final void reference()
    {
        ++m_referenceCount;
    }

    public final void dereference()
    {
        --m_referenceCount;
    }

    public final int getReferenceCount()
    {
        return m_referenceCount;
    }

    public final void override(Variable v)
    {
        if (m_overrideStack == null) {
            m_overrideStack = new Stack();
        }

        m_overrideStack.push(v);
    }

    public final void endOverride()
    {
        // With assertions disabled and no stack yet created, the pop throws NullPointerException.
        assert (m_overrideStack != null && !m_overrideStack.isEmpty()) : 
            "ArgumentVariable::endOverride(): no outstanding overrides.";

        m_overrideStack.pop();
    }
}
