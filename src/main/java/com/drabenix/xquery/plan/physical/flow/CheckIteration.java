package com.drabenix.xquery.plan.physical.flow;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * <code>CheckIteration</code> decides whether to hand control to the
 * iteration step, depending on whether the <code>Provider</code> is a
 * singleton or not, and on the result of the previous step.
 */
public class CheckIteration extends AbstractPhysicalStep
{
    /**
     * The selection which is iterated over.
     */
    protected Provider m_selection;

    /**
     * When iteration over the selection is performed, it is performed
     * by calling <code>m_sequenceIterate</code>.
     */
    protected PhysicalStep m_sequenceIterate;

    /**
     * Whether any passed input should be preserved or not.
     *
     * 
     */
    private boolean m_preserve;

    /**
     * Only used for singleton <code>Provider</code>s,
     * <code>m_atomicStateVar</code> is a flag which indicates whether we
     * are in the first or second iteration.
     */
    private VarReference m_atomicStateVar;

    /**
     * Create a new <code>CheckIteration</code>.
     * <p>
     *
     * @param selection
     *		for which to check Iteration.
     */
    public CheckIteration(final Provider selection)
    {
        // A null iteration step must be supplied later through iterateTo before rendering.
        this(selection, null, false);
    }

    /**
     * Create a new <code>CheckIteration</code>.
     * <p>
     *
     * @param selection
     *		for which to check Iteration.
     * @param sequenceIterate
     *		<code>PhysicalStep</code> to call when iterating
     */
    public CheckIteration(final Provider selection,
                          final PhysicalStep sequenceIterate)
    {
        this(selection, sequenceIterate, false);
    }

    /**
     * Create a new <code>CheckIteration</code>.
     * <p>
     *
     * @param selection
     *		for which to check Iteration.
     * @param sequenceIterate
     *		<code>PhysicalStep</code> to call when iterating
     * @param preserve
     *		a <code>boolean</code> indicating whether to return the
     *		input when it is not null.
     */
    public CheckIteration(final Provider selection,
                          final PhysicalStep sequenceIterate,
                          final boolean preserve)
    {
        // Only the selection is required; the iteration step may be set afterwards.
        assert selection != null : "CheckIteration(): selection is null.";

        m_selection = selection;
        m_sequenceIterate = sequenceIterate;
        m_preserve = preserve;
    }

    /**
    * Eject the indicated data into the provided sequence handler
    * <p>
    *
    * @{inheritDoc}
    *
    * @param out the <code>OutputSeqeunce</code> which contains
    *		the output of the serialization.
    * @param table which is in use for reverse de-serialization
    * @param depth which indicates the current size of the stream
    *
    * @exception <code>TLException</code> if there are errors in serialization.
    */
    public void render(final QNameTable table,
                       final OutputSequence out,
                       final int depth)
        throws TLException
    {
        assert table != null;
        assert out != null;

        out.storeElement(0,
                         Physical.NAMESPACE_PREFIX,
                         table.get("http://www.rainingdata.com/xquery/physical-plan", "check-iteration"),
                         depth,
                         null,
                         true);

        // The id is the identity hash code, so it tells steps apart within one rendering but is
        // not stable across runs.
        out.storeAttribute(0,
                           null,
                           table.get(null, "id"),
                           new XSInteger(hashCode()),
                           depth + 1,
                           null,
                           null,
                           true);
    }

    /**
     * Setup all external references.
     * <p>
     *
     * @{inheritDoc}
     *
     * @param cache to register the this objects external references.
     */
    public void setup(final CompilerCache cache)
    {
        super.setup(cache);

        // check whether we are evaluating a singleton Provider
        if (m_selection.isSingleton())
        {
            // allocate the state flag
            m_atomicStateVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN,
                                                   cache);
        }
    }

    /**
     * Return the height on the stack this request will generate.
     * <p>
     *
     * @{inheritDoc}
     *
     * @return the stack usage of this operation.
     */
    public final short getStackUsage()
    {
        return 0;
    }

    /**
     * Return the net stack usage of this request.
     * <p>
     *
     * @{inheritDoc}
     *
     * @return the net stack usage of this operation.
     */
    public final short getStackNetUsage()
    {
        // we remove two things from the stack
        return -2;
    }

    /**
     * Start the incremental making of a preamble.
     * <p>
     *
     * @{inheritDoc}
     *
     * @param cache contains the constants we care about.
     *
     * @param byteCode constains the byte code with which to describe this step.
     *
     * @return where we stored our code.
     */
    public ByteCodeOutputStream preamble(final CompilerCache cache,
                                         final ByteCodeOutputStream byteCode)
    {
        assert cache != null;
        assert byteCode != null;
        // The preamble assumes a singleton selection; setup allocates the state var only in that
        // case.
        assert m_atomicStateVar != null;

        // start with the state cleared
        byteCode.push(false);

        // store our little atomic state
        byteCode.store(m_atomicStateVar);

        return byteCode;
    }

    /**
     * Output the byte code associated with this iterator.
     * <p>
     *
     * @{inheritDoc}
     *
     * @param cache contains the constants we care about.
     *
     * @param byteCode constains the byte code with which to describe this step.
     *
     * @return where we stored our code.
     */
    public ByteCodeOutputStream render(final CompilerCache cache,
                                       final ByteCodeOutputStream byteCode)
    {
        assert cache != null;
        assert byteCode != null;

        // check whether we are evaluating a singleton Provider
        if (m_selection.isSingleton())
        {
            // store that we have atomic initiator...
            cache.addInitializer(this);

            // null state
            byteCode.pop();

            // load our save-state
            byteCode.load(m_atomicStateVar);

            // if its 0, we haven't asserted the jump
            int skipTaken = byteCode.ifEqualToZero();

            // clear the state again
            byteCode.push(false);

            // and we've changed our mind... no more
            byteCode.store(m_atomicStateVar);

            // take over from the SequenceMultiplex
            byteCode.takeControl(m_sequenceIterate);

            // install here
            byteCode.land(skipTaken);

            // flag our state as set
            byteCode.push(true);

            // and to this point we go to save our state
            byteCode.store(m_atomicStateVar);
        }
        else if (m_preserve)           // only pass non-null fields
        {
            // duplicate our input
            byteCode.dup();

            // check whether we have a length zero thingy
            int check = byteCode.ifNotEqualToZero();

            // take over from the SequenceMultiplex
            byteCode.takeControl(m_sequenceIterate);

            // go back to a normal stream
            byteCode.land(check);
        }
        else
        {
            // swap to throw away the number of iterations already done
            byteCode.swap();

            // throw away the result of the next'ish call
            byteCode.pop();

            // IFEQ: branch to the iteration when the result is zero
            byteCode.write(ByteCode.IFEQ);

            // take over from the SequenceMultiplex
            m_sequenceIterate.takeControl(byteCode);
        }

        return byteCode;
    }

    /**
     * Sets the PhysicalStep to call for the iteration over values.
     * <p>
     *
     * @param sequenceIterate
     *		A <code>PhysicalStep</code> to call when iterating
     */
    public final void iterateTo(final PhysicalStep sequenceIterate)
    {
        // Replaces any step given to the constructor; render() needs it set before any path takes
        // control.
        assert sequenceIterate != null;

        m_sequenceIterate = sequenceIterate;
    }

}
