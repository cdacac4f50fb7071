/*
 * Compiles a let clause, which binds one variable to an expression's value for the rest of the
 * FLWR expression, optionally treated as an explicit sequence type. bind creates the
 * InternalVariable the first time and re-registers it on rebinding. unbind saves its reference
 * count so that a later bind can seed a new variable with it. inline may replace an unreferenced
 * binding with the empty sequence. translateImpl emits the binding, any where restriction and the
 * sorted or composed return, and for an updating let outside a loop it pushes the terminating
 * update's result. The binding is translated in its own scope and saved plan state, then either
 * consumed directly or cached in a Temporary.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.metadata.CompoundMetaReferenceSet;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.Temp;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.EndIf;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Treat;
import com.drabenix.xquery.plan.physical.cache.Temporary;
import com.drabenix.xquery.plan.physical.store.StoreAtomic;
import com.drabenix.xquery.plan.physical.update.Update;
import com.drabenix.xquery.plan.physical.update.UpdatePushResult;

import java.io.IOException;
import java.io.Writer;

public class LetExpression extends FLWRExpression
{
    /**
     * <p>General Copy Constructor.</p>
     */
    protected LetExpression(LetExpression source) throws TLException
    {
        super(source);
    }
    
    /*************************************************************************
     * Construction and Rewriting
     ************************************************************************/
    
    public LetExpression(QName letVar, Sequence value)
    {
        // Passes a null explicit type, so translateBinding adds no Treat.
        super(letVar, null, value);
    }
    
    public LetExpression(QName letVar, SequenceType stype, Sequence value)
    {
        super(letVar, stype, value);
    }
    
    protected void checkWhere()
    {
        // Folds the where clause into the return as "if (where) then return else X", where X is
        // ZERO for updating expressions and EMPTY otherwise.
        IfExpression fromWhere = new IfExpression(
                m_where,
                m_return,
                m_isUpdate ? (Sequence)LiteralExpression.ZERO : EMPTY);
        // Clearing m_where means translateImpl no longer emits a restriction for it.
        m_where = null;
        fromWhere.setMetaInfo(m_return.getMetaInfo());
        fromWhere.setSequenceType(new SequenceType(m_return.getSequenceType()));
        // The sequence type is copied from the return and then allows zero items, because the else
        // branch can produce the empty sequence.
        fromWhere.getSequenceType().makeZeroAllowed(); // we might get empty
        fromWhere.setLexicalValue(getLexicalValue());
        fromWhere.setUpdate(m_isUpdate);
        // return the simplified expression that should be equivalent
        m_return = fromWhere;
    }
    
    public void setBase(MetaReferenceSet base, boolean forNameTest, SchemaDefinition schema, Stack<MetaReferenceSet> inherited) throws TLException
    {
        super.setBase(base, forNameTest, schema, inherited);
        if(m_where != null && !m_where.isStatic()) // a dynamic where may also yield the empty set
        {
            // Slot 0 holds the FLWR's own meta information (taken from super, since this class
            // overrides getMetaInfo), and slot 1 holds EMPTY for tuples that the where filters
            // out.
            CompoundMetaReferenceSet binding = new CompoundMetaReferenceSet(2);
            binding.associate(0, super.getMetaInfo());
            binding.associate(1, MetaReferenceSet.EMPTY);
            setMetaInfo(binding);
        }
        else
        {
            setMetaInfo(super.getMetaInfo());
        }
    }
    
    public Sequence copy() throws TLException
    {
        return new LetExpression(this);
    }
    
    /*************************************************************************
     * Simplification and Analysis
     ************************************************************************/
    
    public MetaReferenceSet getMetaInfo()
    {
        // Returns the value stored by setBase, which may be the compound set built there rather
        // than the one the superclass computed.
        return m_metaReferenceSet;
    }
    
    public Sequence inline(MetaReferenceSet outputContext) throws TLException
    {
        // Inlining happens only when checkHeuristicInlining returns true.
        if(checkHeuristicInlining())
        {
            m_boundVar.inline();

            // an unreferenced binding without an explicit type need not be evaluated
            if(m_boundVar.getReferenceCount() == 0 && m_explicitType == null)
            {
                // The value is dropped only when no reference remains and no explicit type must be
                // checked, because a Treat would still need the value.
                m_bound = EMPTY;
            }
        }

        return super.inline(outputContext);
    }
    
    protected final void rewriteBinding(Writer writer) throws IOException
    {
        // Writes the clause back in query syntax, with the variable name in Clark form.
        writer.write("let $");
        writer.write(m_boundName.getClarkForm().toString());
        writer.write(" := ");
        m_bound.rewrite(writer);
    }
    
    protected Sequence postSimplify() throws TLException
    {
        return this;
    }
    
    protected final void simplifyBinding()
    {
        m_boundVar.letBind(m_bound);
    }
    
    protected boolean isEmptiable()
    {
        // A where can reject the tuple, so the let can produce nothing.
        return m_where != null;
    }
    
    protected void bind(StaticContext sc)
    {
        if(m_boundVar == null)
        {
            // A new variable starts from the reference count that unbind saved, which is 0 unless
            // an earlier unbind recorded one.
            m_boundVar = new InternalVariable(m_boundName, m_bound, false, m_referenceCount);
            sc.setBinding(m_boundVar);
            
            // An updating let whose value is not is(16) marks its variable with tell(8);
            // LiteralExpression answers is(16) with true.
            if(m_isUpdate && !m_bound.is(16))
            {
                m_boundVar.tell(8);
            }
        }
        else // re-setup the binding as we're rewriting
        {
            sc.setBinding(m_boundVar);
        }
        
        // Runs on both paths, so a rebinding also re-associates the variable with the current
        // m_bound.
        m_boundVar.letBind(m_bound);
    }
    
    protected void unbind(StaticContext sc)
    {
        assert m_boundVar != null : "LetExpression::unbind(): If this gets inlined by a UDF inlining, how do we record its reference count?";
        // Saved before super.unbind, so the count survives for the next bind.
        m_referenceCount = m_boundVar.getReferenceCount();
        super.unbind(sc);
    }
    
    /**
     * Returns true when the binding may be inlined. Values answering is(16) start true. For an
     * is(5) value, true is also set unless it is is(0) or is(2), in which case the variable must
     * be directly restricted, the base of a restricted path or for-iterated. An is(6) value
     * overrides this: the result becomes true when the referenced variable is not external, and a
     * SequenceExpression with more than one item keeps the earlier result. For example a
     * LiteralExpression answers only is(16), so it gives true.
     */
    protected final boolean checkHeuristicInlining()
    {
        boolean external = m_bound.is(16);

        if(m_bound.is(5))
        {
            if(m_bound.is(0) || m_bound.is(2))
            {
                if(m_boundVar.isDirectlyRestricted() || m_boundVar.isBaseOfRestrictedPath() || m_boundVar.isForIterated())
                    external = true;
            }
            else
            {
               external = true;
            }
        }
        
        // a binding to a variable reference is inlined unless the referenced variable is external
        if(m_bound.is(6))
        {
            if(m_bound.getClassId() == SequenceExpression.CLASS_ID)
            {
                if(m_bound.getCount() == 1)
                {
                    external = !((VariableReference)m_bound.itemAt(0)).getBinding().isExternal();
                }
            }
            else
            {
                external = !((VariableReference)m_bound).getBinding().isExternal();
            }
        }
        
        return external;
    }
    
    public Provider compose(ExecutionPlan executionPlan, Provider in) throws TLException
    {
        // Composition always returns control, which skips resetOrGroup after a where.
        return translateImpl(executionPlan, in, true);
    }
    
    protected Provider translateImpl(ExecutionPlan executionPlan, Provider in, boolean returnsControl) throws TLException
    {
        assert executionPlan != null : "LetExpression::translate(): executionPlan is null.";
        
        // translate our binding.
        Provider from = translateBinding(executionPlan, in);
        
        if(m_where != null)
        {
            // The restriction on the input ignores its stack when the bound value is not a
            // singleton.
            executionPlan.addRestriction(in, false, m_where.getLexicalValue(), true).getRestrict().ignoreStack(!from.isSingleton());
            executionPlan.increaseScope();  // start the scope before translating our "where"
            m_where.restrict(executionPlan, in, from, false, true);
            executionPlan.decreaseScope();
            if(!returnsControl)
            {
                // The or-group is reset only when control does not return to the caller.
                executionPlan.resetOrGroup();
            }
        }
        
        Provider out = doSortAndOrCompose(executionPlan, returnsControl, in);
        
        if(m_isUpdate && !executionPlan.isInLoop())
        {
            // follow the true branches down to the terminating update, if any
            Provider next = out;
            // Disposition 'U' stops at the update, 'c' means there is none, and any other
            // disposition is treated as an EndIf whose true branch is followed.
            for(char d = next.getDisposition(); d != 'U'; d = next.getDisposition())
            {
                if(d == 'c')
                {
                    next = null;
                    break;
                }
                next = ((EndIf)next).getTrue();
            }
            
            assert next == null || next instanceof Update;
            
            // push the update
            if(next != null && !((Update)next).hasResultBeenPushed() && !((Update)next).isTransform())
            {
                executionPlan.add(new UpdatePushResult((Update)next));
                executionPlan.add(new StoreAtomic(m_return.getLexicalValue(), out));
            }
        }
        
        return out;
    }
    
    protected Provider translateBinding(ExecutionPlan executionPlan, Provider input) throws TLException
    {
        // The temp is created outside the binding's scope, and its entry point is set only once
        // the final provider is known.
        final Temp temp = executionPlan.addTemp();

        executionPlan.increaseScope();  // go with a new scope for the let's binding
        executionPlan.pushState();
        executionPlan.setDepth(0);    // each let binding starts its lineage with the depth of "0"
        // Both storage flags are cleared for the binding alone; popState below restores them
        // together with the depth.
        executionPlan.storeAsBinary(false);
        executionPlan.storeAsText(false);
        
        Provider from = m_bound.translate(executionPlan, input);
        // Marks the provider as the source of a bound variable before any Treat wraps it.
        from.setIsBound();

        if(m_explicitType != null)
        {
            // The explicit type is enforced by a Treat over the translated value, and the Treat
            // becomes the provider used below.
            from = new Treat(m_bound.getLexicalValue(), from, m_explicitType, m_bound.isFNDataApplied());
            executionPlan.add(from);
        }
        
        // a binding that may yield several items or must be exhausted is cached in a Temporary,
        // otherwise it is consumed directly
        if(from.isSingleton() || (!m_bound.getSequenceType().mayBeMultiple() && !blockSingleLetReferenceOptimization() && !from.mustBeExhausted()))
        {
            // Single-valued bindings are for-bound and fed to a Consume; from still refers to the
            // value's provider, not to the Consume.
            m_boundVar.forBind(m_bound);
            executionPlan.add(new Consume(from, from.isSingleton()));
        }
        else
        {
            // The cache mode is derived from the provider, as getInputModeForTemporary shows.
            int inputMode = getInputModeForTemporary(from);
            from = new Temporary(m_bound.getLexicalValue(), from, inputMode);
            executionPlan.add(from);
        }
        
        temp.setEntryPoint(from);   // only after treats and consume's are added!

        if(executionPlan.isInLoop())
        {
            // Inside a loop the binding's provider is marked with require(2).
            from.require(2);
        }

        executionPlan.popState();
        
        // The variable keeps the final provider: the Temporary, the Treat or the bound value's own
        // provider.
        m_boundVar.setProvider(from);

        executionPlan.decreaseScope();
        
        return from;
    }
    
    protected void startOrderCache()
    {
        // Clears this clause's own flag and forwards the call to the return clause, which is cast
        // to FLWRExpression.
        m_startOrderCache = false;
        if(m_return != null)
        {
            ((FLWRExpression)m_return).startOrderCache();
        }
    }
    
    private int getInputModeForTemporary(Provider operator)
    {
        // Modes 3, 5, 6, 7 and 10 are kept as they are. Any other mode becomes 4 for node-typed
        // bindings and 1 otherwise; for example mode 2 on a node-typed binding gives 4.
        int inputMode = operator.getInputMode();
            
        switch(inputMode)
        {
            case 3:
            case 5:
            case 6:
            case 7:
            case 10:
                // the provider's own input mode is kept
                break;
            default:
                // node sequences and other sequences are cached in different modes
                if(m_bound.getSequenceType().isNode())
                {
                    inputMode = 4;
                }
                else
                {
                    inputMode = 1;
                }
        }
        
        return inputMode;
    }
    
    /**
     * <p>Allows sub-classes to block consuming a singly referenced binding directly.</p>
     */
    protected boolean blockSingleLetReferenceOptimization()
    {
        // Returning false here lets a single-valued binding be consumed directly; a subclass that
        // returns true forces the Temporary path.
        return false;
    }
}
