package com.drabenix.xquery.plan.physical.flow;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.JavaLang;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ResolvableItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.NOP;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

import java.util.Iterator;

/**
 * <code>AtomicSequence</code> converts <code>Provider</code> with an atomic
 * type to an atomic sequence.
 */
public class AtomicSequence extends AbstractProvider implements Refinable
{
    /**
     * Flag <code>m_parent</code> is the parent step which generates new input
     * when <code>m_provider</code> is exhausted.
     */
    private Refinable m_parent;

    /**
     * Flag <code>m_provider</code> is the <code>Provider</code> which selects
     * the input path.
     */
    private Provider m_provider;

    /**
     * Flag <code>m_emptyTarget</code> is the <code>NOP</code> which is used
     * to jump to, when the input path is empty.
     */
    private NOP m_emptyTarget;

    /**
     * Flag <code>m_isMixedPrimeType</code> is the result of
     * <code>isMixedPrimeType()</code> for the type of this step; when set,
     * node and atomic references are checked for uniformity at runtime.
     */
    private final boolean m_isMixedPrimeType;

    /**
     * Flag <code>m_sequenceVar</code> is the location of the
     * <code>TypedValueSequence</code> which wraps the value of a singleton
     * <code>Provider</code>.
     */
    private VarReference m_sequenceVar;

    /**
     * Flag <code>m_primeTypeVar</code> is the location of a
     * <code>Boolean</code> which records whether the references seen so far
     * are nodes or atomic values, so that each new reference can be tested
     * against it. It is <code>null</code> until a typed item has been seen,
     * <code>TRUE</code>, if nodes have been processed, and <code>FALSE</code>
     * else.
     */
    private VarReference m_primeTypeVar;

    /**
     * Flag <code>CLASS</code> is the <code>ClassInfo</code> of this class.
     */
    public final static ClassInfo CLASS = new ClassInfo(AtomicSequence.class);

    /**
     * Flag <code>CHECK</code> is the <code>MethodInfo</code> of
     * <code>check()</code> which is used to test <code>Step</code>
     * references to be uniform.
     * 
     * @see #check(InputSequence,String,Boolean)
     */
    public final static MethodInfo CHECK = new MethodInfo(CLASS, "check",
            new Class[] {InputSequence.class, String.class, Boolean.class},
            Boolean.class);

    /**
     * Create a new <code>AtomicSequence</code>
     * <p>
     * 
     * @param parent
     *            <code>Refinable</code> which spawned this provision.
     * 
     * @param provider
     *            <code>Provider</code> which generates the data to split.
     * 
     * @param type
     *            the <code>SequenceType</code> of this <code>Step</code>.
     * 
     * @param emptyTarget
     *            a location which is jumped to when the input path is
     *            empty.
     * 
     */
    public AtomicSequence(final Refinable parent, final Provider provider,
            final SequenceType type, final NOP emptyTarget)
    {
        // The lexical form is taken from the wrapped provider, so errors and checks name the
        // source expression.
        super(provider.getLexicalForm());

        // different output
        m_parent = parent;
        m_provider = provider;
        m_emptyTarget = emptyTarget;
        // Computed once at construction because setup, preamble, reset and render all branch on it
        // and must agree.
        m_isMixedPrimeType = isMixedPrimeType(type);
    }

    /**
     * Set up the chain's external references
     * <p>
     * 
     * @{inheritDoc}
     * 
     */
    public void setup(final CompilerCache cache)
    {
        super.setup(cache);

        // check what kind of runtime environment we're supposed to have
        if (m_provider.isSingleton())
            m_sequenceVar = VarReference.create(TypedValueSequence.CLASS, cache);

        // the node/atomic state is only tracked for mixed prime types
        if (m_isMixedPrimeType)
        {
            // get the reference for the started var
            m_primeTypeVar = VarReference.create(JavaLang.BOOLEAN, cache);
        }
    }

    /**
     * Eject the indicated stream data into the provided sequence handler
     * <p>
     * 
     * @{inheritDoc}
     * 
     * @param table
     *            which is in use for reverse de-serialization
     * 
     * @param sequence
     *            which receives the output
     * 
     * @param depth
     *            which indicates the current size of the stream
     * 
     * @exception <code>TLException</code>
     *                on errors in processing the data
     */
    public void render(final QNameTable table, final OutputSequence sequence,
            final int depth) throws TLException
    {
        // describe this step as an atomic-sequence element
        sequence.storeElement(1, Physical.NAMESPACE_PREFIX, table.get(
                "http://www.rainingdata.com/xquery/physical-plan", "atomic-sequence"), depth, null, true);
    }

    /**
     * Set the start code of the underlying provision
     * <p>
     * 
     * @param stream
     *            to write into
     */
    public void takeControl(final ByteCodeOutputStream stream)
    {
        // delegate to the right guy.
        if (m_provider.isSingleton())
            m_parent.takeControl(stream);
        else
            m_provider.takeControl(stream);
    }

    /**
     * Set that the index of what we're generating is an important thing
     */
    public void trackPosition()
    {
        m_provider.trackPosition();
    }

    /**
     * Record that we need to track our position in the underlying provision
     * 
     * @param cache
     *            for constant generation
     * 
     * @param stream
     *            to write code to
     * 
     * @return where we are storing the last retrieved item
     */
    public VarReference pushLast(final CompilerCache cache,
            final ByteCodeOutputStream stream)
    {
        return m_provider.pushLast(cache, stream);
    }

    /**
     * Code to push the current position of the underlying provision
     * 
     * @param stream
     *            in which to generate code
     * 
     * @return a pointer to the stream where the position is being rendered
     */
    public ByteCodeOutputStream pushPosition(final ByteCodeOutputStream stream)
    {
        return m_provider.pushPosition(stream);
    }

    /**
     * Mark that the underlying provision needs to save its last item
     */
    public void saveLast()
    {
        m_provider.saveLast();
    }

    /**
     * Reset the underlying provider
     * 
     * @param cache
     *            which contains all of our data
     * 
     * @param invocation
     *            where to generate our code
     */
    public void resetProvider(final CompilerCache cache,
            final ByteCodeOutputStream invocation)
    {
        // eliminate the element memory in the actual underlying provider
        ((AbstractProvider) m_provider).resetProvider(cache, invocation);
    }

    /**
     * Reset the position of our underlying provider
     * 
     * @param cache
     *            which has information about our location
     * 
     * @param invoke
     *            where to generate our code
     */
    public void resetPosition(final CompilerCache cache,
            final ByteCodeOutputStream invoke)
    {
        // delegate into our provider
        ((AbstractProvider) m_provider).resetPosition(cache, invoke);
    }

    /**
     * Reset the parent, the underlying provider and the node/atomic state
     * 
     * @param cache
     *            which has the last-index store
     * 
     * @param invocation
     *            where to generate our code
     */
    public void reset(final CompilerCache cache,
            final ByteCodeOutputStream invocation)
    {
        // restore this element, the underlying provider, all up.
        m_parent.reset(cache, invocation);
        // The parent is reset before the provider, and the node/atomic state is cleared after both
        // so a new pass checks uniformity afresh.
        m_provider.reset(cache, invocation);

        // the node/atomic state is only tracked for mixed prime types
        if (m_isMixedPrimeType)
        {
            // clear the state var
            invocation.push((String) null);
            // A null Boolean means no typed item has been seen yet, so check() takes the next
            // item's kind as the new state.
            invocation.store(m_primeTypeVar);
        }
    }

    /**
     * Generate the code that checks whether the current input has been started
     * yet, and then generate real dispatch code to its next item.
     * <p>
     * 
     * @{inheritDoc}
     * 
     * @param cache
     *            for the generation of constants and monitoring information
     * 
     * @param invoke
     *            where to write the bytes that perform this miracle
     * 
     * @return the output where execution continues when the inner provider is
     *         exhausted.
     */
    protected ByteCodeOutputStream render(final CompilerCache cache,
            final ByteCodeOutputStream invoke)
    {
        boolean singleton = m_provider.isSingleton();

        // if we need to finish up...
        cache.addInitializer(this);

        // fork for different kinds of input
        if (singleton)
        {
            // restore the underlying provider before testing for emptiness
            m_provider.reset(cache, invoke);

            // test the value for emptiness
            invoke.dup();
            // The value is duplicated so it survives IS_EMPTY; when empty the copy is popped and
            // control goes to the empty target.
            invoke.invoke(XMLTypes.IS_EMPTY);

            // skip the empty handling if there is real data
            int skipUs = invoke.ifEqualToZero();

            // nuke the in situ void
            invoke.pop();

            // an empty value yields no item: go on with the parent's next item
            invoke.takeControl(m_parent);

            // land our false branch, ready to continue
            invoke.land(skipUs);

            // bind the value into the TypedValueSequence
            invoke.load(m_sequenceVar);
            // Binding wants the sequence below the value, hence the swap, and NEXT on a copy
            // positions it on the first item.
            invoke.swap();
            invoke.invoke(TypedValueSequence.BIND);

            // advance the sequence to its first item
            invoke.dup();
            invoke.invoke(InputSequence.NEXT);
        }
        else
        {
            // if we need to ensure uniformity of node and atomic references 
            if (m_isMixedPrimeType)
            {
                // exchange the sequence and the reference
                invoke.swap();

                // duplicate the sequence for check()
                invoke.dup();

                // state ready for .check() 
                invoke.push(getLexicalForm());
                invoke.load(m_primeTypeVar);

                // run our check
                invoke.invoke(CHECK);

                // store our new prime-type-var state
                invoke.store(m_primeTypeVar);

                // and exchange it back
                invoke.swap();
            }

            // record the return value
            invoke.dup();

            // jump to the restore point
            invoke.ifNotEqualToZero();

            // destroy the resultant in-situ object
            invoke.pop2();

            // wait for our parents fellas to do something
            invoke.takeControl(m_parent);

            // The non-zero path continues here with sequence and flag intact.
            invoke.land();
        }

        // skip over the empty handling
        int jump = invoke.jumpTo();

        // here is where we jump when we're out of data
        m_emptyTarget.install(cache, invoke);

        // and this is how we've changed things up
        if (singleton)
            invoke.load(m_sequenceVar);
        else
            m_parent.reference(invoke, cache);

        // edge is always false
        invoke.push(false);

        // and to this location we return to
        invoke.land(jump);

        // spin back to the calling method.
        return invoke;
    }

    /**
     * Create the preamble for this <code>Provider</code>, which may require
     * the data in this stream
     * 
     * @{inheritDoc}
     * 
     * @return where to put code which needs <code>filter</code> staged
     */
    public ByteCodeOutputStream preamble(final CompilerCache cache,
            final ByteCodeOutputStream stream)
    {
        // only for singletons
        if (m_provider.isSingleton())
        {
            // push the type of the sequence
            stream.push(getType());

            // create the object
            stream.invoke(TypedValueSequence.CREATE_BY_TYPE);

            // and save the stream var
            stream.store(m_sequenceVar);
        }

        // the node/atomic state is only tracked for mixed prime types
        if (m_isMixedPrimeType)
        {
            // clear the state var
            stream.push((String) null);
            // Preamble and reset both clear the state so a run never inherits a previous run's
            // node/atomic kind.
            stream.store(m_primeTypeVar);
        }

        // hand the render to the preamble
        return super.preamble(cache, stream);
    }

    /**
     * Return the height on the stack this request will generate
     * <p>
     * 
     * @{inheritDoc}
     */
    public short getStackUsage()
    {
        return 1;
    }

    /**
     * @{inheritDoc}
     */
    public short getStackNetUsage()
    {
        // Net growth of one slot, the reference pushed for consumers.
        return 1;
    }

    /**
     * Return the physical step that originally generated this stream
     * <p>
     * 
     * @{inheritDoc}
     */
    public Source getOrigin()
    {
        return m_parent.getOrigin();
    }

    /**
     * Flag this as a dependent provision
     * <p>
     * 
     * @return <code>true</code>
     */
    public boolean isDependent()
    {
        return true;
    }

    /**
     * Take a sub-predicate on a compound provision, delegated to the wrapped
     * <code>Provider</code>
     * <p>
     * 
     * @param expression
     *            which contains locations for any relative
     *            <code>Reference</code>s
     * 
     * @param offset
     *            location of the first predicate
     * 
     * @param count
     *            number of predicates related to the given sub-provision
     * 
     * @param fork
     *            a flag passed on to the wrapped provider
     * 
     * @return the <code>Provider</code> of the wrapped provider
     */
    public Provider indirect(final XQueryExpression expression,
            final int offset, final int count, final boolean fork)
    {
        return m_provider.indirect(expression, offset, count, fork);
    }

    /**
     * Flag that this <code>Provider</code> is not a singleton.
     * <p>
     * 
     * @return <code>false</code>
     */
    public boolean isSingleton()
    {
        // Always non-singleton, even over a singleton provider, because output arrives through a
        // sequence.
        return false;
    }

    /**
     * Declare that we would like this <code>Provider</code> to generate data.
     * <p>
     * 
     * @param cache
     *            which contains our symbolic places to hold stuff
     * 
     * @param invoker
     *            into which to write the streams
     */
    public void push(final CompilerCache cache,
            final ByteCodeOutputStream invoker)
    {
        // check what kind of guy we are
        if (m_provider.isSingleton())
        {
            // get the little guy
            invoker.load(m_sequenceVar);

            // and push true along with it
            invoker.push(true);
        }
        else
            m_provider.push(cache, invoker);
    }

    /**
     * Extracting the type from the wrapped provider.
     * <p>
     * 
     * @{inheritDoc}
     */
    public int getType()
    {
        return m_provider.getType();
    }

    /**
     * Tell the underlying node what we require from it
     * <p>
     * 
     * @{inheritDoc}
     * 
     * @param requirement
     *            which describes what we want
     */
    @Override
    public void require(final int requirement)
    {
        // only requirement 0 is passed on to the provider
        if (Provider.STORE_ALL == requirement)
            m_provider.require(requirement);

        // always require the guy
        super.require(requirement);
    }

    /**
     * Delegate the direct reference to the wrapped provider
     * <p>
     * 
     * @{inheritDoc}
     * 
     * @param expression
     *            which contains symbol to location mappings
     * @param indices
     *            passed on to the wrapped provider
     * @param offset
     *            passed on to the wrapped provider
     * @param inclusion
     *            passed on to the wrapped provider
     * @param invoker
     *            passed on to the wrapped provider
     * 
     * @return the reference of the wrapped provider
     */
    public final ChildReference direct(final XQueryExpression expression,
            final int indices, final int offset,
            final MetaReferenceSet inclusion, final int invoker)
    {
        // use our underlying mechanism to make this simple
        return ((Refinable) m_provider).direct(expression, indices, offset,
                inclusion, invoker);
    }

    /**
     * Delegate all reference production to our wrapped up provisioner
     * <p>
     * 
     * @{inheritDoc}
     * 
     * @param invoker
     *            into which to write any needed streams
     * 
     * @param cache
     *            which has the persistence of our tedium
     */
    public final void reference(final ByteCodeOutputStream invoker,
            final CompilerCache cache)
    {
        ((Refinable) m_provider).reference(invoker, cache);
    }

    /**
     * Tell whether this is a single binding, as the wrapped provider does
     * <p>
     * 
     * @{inheritDoc}
     * 
     * @return the wrapped provider's answer
     */
    public final boolean isSingleBinding()
    {
        return ((Refinable) m_provider).isSingleBinding();
    }

    /**
     * Include any nodes reserved to generate any new inputs
     * <p>
     * 
     * @{inheritDoc}
     * 
     * @return <code>MetaReference</code>s which are active
     */
    public final MetaReferenceSet getIncluded()
    {
        // yeah, whatever the wrapped up guy has...
        return ((Refinable) m_provider).getIncluded();
    }

    /**
     * Flag that what we return is not a child reference
     * <p>
     * 
     * @{inheritDoc}
     */
    public boolean isChildReference()
    {
        return false;
    }

    /**
     * Check that the current item is of the same kind, node or atomic, as the
     * earlier ones.
     * 
     * @param input
     *            the sequence holding the current item
     * @param refer
     *            the lexical form used in the error
     * @param data
     *            the state so far, <code>null</code> if none yet
     * @return the new state
     * @exception <code>TLException</code>
     *                when nodes and atomic values are mixed
     */
    public static Boolean check(final InputSequence input,
            final String refer, Boolean data) throws TLException
    {
        // ok, get the type
        ItemType type = input.getItemType();

        // and go from there
        if (type != null)
        {
            // is it a node?
            Boolean now = type.isNode() ? Boolean.TRUE : Boolean.FALSE;

            // act based upon our state
            if (data != null)
            {
                // if the two don't match
                if (now.booleanValue() ? !data.booleanValue()
                        : data.booleanValue())
                    throw TypeException.mixedNodeAtomicStep(refer);
            }
            else
                data = now;
        }

        // return our next data field
        return data;
    }

    /**
     * 
     * Test a sequence type for proper/improper mixtures of node and atomic
     * types.
     * 
     * @param type
     *            which is to be tested
     *            <p>
     * @return <code>false</code> if the type is not prime, <code>true</code>
     *         otherwise; returns early as soon as nodes and atomic types
     *         are seen mixed
     * 
     */
    private static boolean isMixedPrimeType(final SequenceType type)
    {
        // test for prime goodness first
        boolean prime = type.isPrime();

        // check for mixedness
        if (prime)
        {
            // with an iterator
            boolean nodes = false;
            boolean atomic = false;

            // run through our possibilities
            for (Iterator i = type.getItemTypes(); i.hasNext();)
            {
                // get our current one
                ResolvableItemType item = (ResolvableItemType) i.next();

                // what does it do?
                boolean node = item.isNode();

                // have we mixed yet?
                if (node ? atomic : nodes)
                    return true;

                // don't forget to keep flags for the next potential offender
                if (node)
                    nodes = true;
                else
                    atomic = true;
            }
        }

        // Returns true for a prime type when all item types are of one kind, and also when a node
        // and an atomic type are mixed (returned early). A non-prime type returns false.
        return prime;
    }
}
