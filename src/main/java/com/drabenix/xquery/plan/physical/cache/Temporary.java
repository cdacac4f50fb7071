/*
 * Wraps a root provider as a cache step in the physical plan: push, indirect, direct, type and
 * reference requests are passed on to that provider, and the step renders itself as a "temporary"
 * element keyed by its hash code. Setup allocates two locals, an InputSequence slot that the
 * preamble sets to null and a boolean flush flag. With a CacheJoin, joinPreamble initializes the
 * cache and clears the flag, and joinRender emits a flush on the first pass, then cache-or-reset
 * branching. getFlushIndex and getSequenceIndex create those same locals on demand, so they work
 * whether or not setup has already run.
 */
package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.join.CacheJoin;

/**
    Temporary is used during processing to cache interim values for later use.
*/

public final class Temporary extends AbstractCache
{
    ///////////////
    // Constructor
    ///////////////

    public Temporary(XQueryExpression expr, Provider root, int axis)
    {
        super(expr, root, axis);
        // This check runs only after the superclass constructor has already received the root.
        assert root != null : "Temporary(): provider is null.";

        m_sequenceCount = 0;
    }

    ///////////////////
    // Source Members
    ///////////////////

    @Override
    public final char getDisposition()
    {
        return 'T';
    }

    @Override
    public void setup(CompilerCache cache)
    {
        super.setup(cache);


        // The null checks here and in the getters mean that whichever runs first creates the
        // variable and the other reuses it, so each Temporary owns exactly one of each local.
        if(m_sequenceIndex == null)
        {
            m_sequenceIndex =
                VarReference.create(InputSequence.CLASS, cache);
        }

        if(m_flushIndex == null)
        {
            m_flushIndex =
                VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
        }       
    }

    @Override
    public ByteCodeOutputStream preamble(CompilerCache cache,
                                         ByteCodeOutputStream os)
    {
        super.preamble(cache, os);

        // Storing null gives the sequence local a definite value before any generated code loads
        // it, as the JVM verifier requires of locals.
        os.push(null);
        os.store(m_sequenceIndex);

        return os;
    }

    @Override
    public void render(QNameTable nameTable, OutputSequence output, int depth)
        throws TLException
    {
        // The element is node 0 at the given depth and its id attribute is node 1 at depth + 1;
        // the id is this object's hashCode, so two renders of the same Temporary show the same id.
        output.storeElement(0,
                            Physical.NAMESPACE_PREFIX,
                            nameTable.get("http://www.rainingdata.com/xquery/physical-plan",
                                      "temporary"),
                            depth,
                            null,
                            false);
        output.storeAttribute(1,
                              null,
                              nameTable.get(null, "id"),
                              new XSInteger(hashCode()),
                              depth+1,
                              null,
                              null,
                              true);
    }

    ///////////////////////
    // Root Provider Creation Members
    ///////////////////////

    @Override
    public void push(CompilerCache cache, ByteCodeOutputStream os)
    {
        // Push is only valid for a non-singleton root; the provider emits the actual push code.
        assert !getProvider().isSingleton() :
            "Temporary::push(): m_root is a singleton.";

        getProvider().push(cache, os);
    }


    ////////////////////////////
    // Provider Derived Members
    ////////////////////////////

    @Override
    protected Cached rootIndirect(XQueryExpression source,
                                  Provider location,
                                  int axis,
                                  int iterRestr,
                                  boolean singleton,
                                  boolean sorted,
                                  boolean unique)
    {
        // The caller's sorted and unique hints are ignored and false is passed for both, and the
        // reference is always built on the root provider rather than on the given location.
        return createCacheReference(getProvider(),
                                    axis,
                                    iterRestr,
                                    false,
                                    false);
    }

    @Override
    protected final Provider indirectImpl(XQueryExpression source,
                                          int axis,
                                          int iterRestr,
                                          boolean sorted)
    {
        return getProvider().indirect(source, axis, iterRestr, sorted);
    }

    @Override
    protected final ChildReference directImpl(XQueryExpression source,
                                              int axis,
                                              int iterRestr,
                                              MetaReferenceSet refs,
                                              int aggregationOperator)
    {
        // Direct refinement is delegated, so the root must implement Refinable or the cast below
        // throws ClassCastException when assertions are off.
        assert getProvider().isRefinable() : 
            "Temporary::direct(): m_root is not refinable.";

        return ((Refinable) getProvider()).direct(source,
                                                  axis,
                                                  iterRestr,
                                                  refs,
                                                  aggregationOperator);
    }

    ///////////////////////
    // Refinable Members
    ///////////////////////

    @Override
    public boolean isLet() { return true; }

    @Override
    public Source getOrigin() { return this; }

    //////////////////////////
    // CacheJoin Interactions
    //////////////////////////

    /**
        joinPreamble responds to the presence of a CacheJoin.
        It initializes the cache and clears the flush flag.
    */
    public ByteCodeOutputStream joinPreamble(CompilerCache cache,
                                             ByteCodeOutputStream os)
    {
        // The cache is initialized before the flag is cleared, so joinRender always starts with
        // flush = false.
        initialize(os, cache);

        os.push(false);
        os.store(getFlushIndex(cache));
        return os;
    }

    /**
        joinRender responds to the presence of a CacheJoin.
        It emits the flush and cache handling that make the join work.
    */
    public ByteCodeOutputStream joinRender(CompilerCache cache,
                                           ByteCodeOutputStream os)
    {
        cache.addInitializer(this);

        // if(!flush)
        os.load(getFlushIndex(cache));
        // IFNE consumes the loaded flag: when flush is already true, control jumps to the land
        // below and the flush block is skipped.
        os.write(ByteCode.IFNE);

        int leap = os.leap();

        // flush = true;
        os.push(true);
        os.store(getFlushIndex(cache));

        // The flush runs only on the first pass after the flag was cleared, because the flag was
        // set to true just before it.
        flush(os, cache);

        os.land(leap);


        // IFEQ tests an int that was already on the operand stack before this code began; the flag
        // load above was consumed by IFNE.
        os.write(ByteCode.IFEQ);

        int elseLeap = os.leap();

        cache(os, cache);

        // The GOTO's destination is written by the provider's takeControl, so after caching an
        // item control passes to the provider instead of falling into the else branch.
        os.write(ByteCode.GOTO);

        // Take control of the next ended thread.
        getProvider().takeControl(os);

        os.land(elseLeap);

        // On the else branch the leftover stack value is dropped, the flag is cleared and the
        // provider is reset, so a later pass flushes again.
        os.write(ByteCode.POP);

        // flush = false;
        os.push(false);
        os.store(getFlushIndex(cache));

        // Reset the provider.
        getProvider().reset(cache, os);

        return os;
    }

    public final short getStackUsage()
    {
        // Two slots cover the deepest point of the emitted join code, and the net change is zero
        // since every value pushed is consumed.
        return (short) 2;
    }

    public final short getStackNetUsage()
    {
        return 0;
    }

    ////////////////////////////
    // Getters/Setters and Predicates
    ////////////////////////////

    public final int getType()
    {
        return getProvider().getType();
    }

    public final void reference(ByteCodeOutputStream os, CompilerCache cache)
    {
        // A provider of atomic values has no reference: its current item is pushed, without the flag.
        if (!getProvider().isRefinable())
        {
            // The pushed value is popped at once, so a non-refinable provider leaves the same
            // stack shape as a refinable reference.
            push(cache, os);
            os.write(ByteCode.POP);
            return;
        }

        ((Refinable) getProvider()).reference(os, cache);
    }

    public void cache(CacheJoin join, ExecutionPlan plan)
    {
        assert false;
    }

    public boolean isShallow()
    {
        return false;
    }

    public VarReference getFlushIndex(CompilerCache cache)
    {
        if(m_flushIndex == null)
        {
            m_flushIndex =
                VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
        }

        return m_flushIndex;
    }

    public VarReference getSequenceIndex(CompilerCache cache)
    {
        if(m_sequenceIndex == null)
        {
            m_sequenceIndex =
                VarReference.create(InputSequence.CLASS, cache);
        }

        return m_sequenceIndex;
    }

    private VarReference m_flushIndex;
    private VarReference m_sequenceIndex;
}
