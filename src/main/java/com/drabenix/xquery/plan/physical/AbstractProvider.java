/*
 * Base class for physical-plan steps that supply a sequence and emit JVM bytecode for it through a
 * ByteCodeOutputStream. require() turns requests into flags, and subclasses read those flags when
 * they generate code. A provider can hold a chain of ConcreteCounter position generators and an
 * int local that stores the last position found, with -1 meaning not yet known. install() emits,
 * in order, the setup of that local, the superclass code, and then the end-of-sequence code from
 * doFnLast, which records the last position and restarts the provider. Static helpers merge the
 * origins of two providers and pass requirements on from one provider to another.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.util.IntStack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.decoration.GenericDecoration;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.Iterator;

/**
 * When position is tracked, getPathCounter returns this object as the Counter, and setLast and
 * resetPosition work on the inherited m_positionIndex local.
 */
public abstract class AbstractProvider extends AbstractPhysicalStep
    implements Provider, com.drabenix.xquery.codegen.ByteCode {

    /**
     * Set only by endPathPredication; after that, setCounter and isPathEnded defer to getBase()
     * when it is a different provider.
     */
    private boolean m_pathEnded = false;
    protected boolean m_isResetRequired = false;
    /**
     * Set by saveLast; it decides whether m_lastIndex is allocated and used by the generated code.
     */
    protected boolean m_saveLast;
    /**
     * Int local holding the last position, or -1 while that is unknown; it stays null unless
     * saveLast ran before install.
     */
    protected VarReference m_lastIndex;
    /**
     * Head of a chain of counters: setCounter stores the first one and attaches each later one
     * through setNextCounter on this head.
     */
    protected ConcreteCounter m_positionGenerator;
    protected boolean m_isBound;

    public AbstractProvider(XQueryExpression base) {

        super(base);

    }

    /**
     * Passes a null base to the other constructor.
     */
    public AbstractProvider() {

        this(null);
        m_isBound = false;

    }

    public final boolean isProvider() {

        return true;

    }

    /**
     * Returns -1 when there is no origin, when several origins are merged, or when the origin is
     * this object; the last check keeps the call from recursing into this same method forever.
     */
    public int getQueriableIndex() {

        final Source origin = getOrigin();

        return origin != MULTI_SOURCED && origin != this && origin != null ?
            origin.getQueriableIndex() : -1;

    }

    public Provider mutates() {

        return null;

    }

    public boolean mustBeExhausted() {

        return false;

    }

    public int getExtensibilityType() {

        return 0;

    }

    public boolean isNonEmpty() {

        return false;

    }

    public int getInputMode() {

        return 1;

    }

    public boolean isReverseAxis() {
    
        return isRefinable() && AxisTypes.isReverseAxis(getAxis());
    
    }

    public boolean isPositionRelative() {

        return false;

    }

    public Counter getPathCounter() {

        // This object is the counter when its own position is tracked; otherwise the counter is
        // the head of the generator chain, or null.
        return isPositionTracked() ? this : m_positionGenerator != null ?
            m_positionGenerator : null;

    }
    
    public boolean isPathEnded() {
    
        // getBase() returns this here, so the result is false unless a subclass overrides getBase.
        return m_pathEnded && getBase() != this;
    
    }
    
    public boolean isProviderMutator() {
    
        return false;
    
    }
    
    public boolean isRefinable() {
    
        return false;
    
    }
    
    public Provider getActual() {
    
        return this;
    
    }
    
    public Provider resolveIndirect() {
        
        return this;
        
    }
    
    public void resetProvider(CompilerCache compilerCache,
        ByteCodeOutputStream out) {}

    public void setCounter(ConcreteCounter counter) {
        
        // After endPathPredication, counters go to the base provider instead of to this one.
        if (m_pathEnded && this != getBase()) {
        
            getBase().setCounter(counter);
            
        } else if (m_positionGenerator == null) {

            m_positionGenerator = counter;

        } else {

            m_positionGenerator.setNextCounter(counter);

        }

    }
    
    public void setIsBound() {

        m_isBound = true;

    }
    
    public boolean isBound() {
    
        return m_isBound;
    
    }
    
    public void endPathPredication() {
    
        m_pathEnded = true;
    
    }

    public void takeFirstCounter(Provider source) {

        // The cast throws ClassCastException if source is not an AbstractProvider.
        AbstractProvider sourceProvider = (AbstractProvider) source;
        ConcreteCounter readoverGenerator = sourceProvider.m_positionGenerator;

        if (readoverGenerator != null) {

            // The whole head of the source chain is attached here, and source keeps whatever
            // decapitate returns, so the counter has only one owner.
            setCounter(readoverGenerator);
            sourceProvider.m_positionGenerator =
                readoverGenerator.decapitate();

        }

    }
    
    public Provider indirect(XQueryExpression base, int axis, int potential,
        boolean expose) {
    
        // axis and potential are ignored; the result always wraps this provider.
        return new Indirect(base, this, expose);
    
    }
    
    public Refinable getIndirect(XQueryExpression base, int axis,
        int potential, boolean expose) {
    
        return (Refinable) indirect(base, axis, potential, expose);
    
    }

    public Counter getLastCounter(Provider first) {

        // With no generator chain, this provider is its own last counter.
        return m_positionGenerator != null ?
            m_positionGenerator.getLastCounter(null) :
            this;

    }
    
    public void require(int requirement) {

        // Values that match no constant are ignored, and the order of calls matters. After
        // ITERATION or STORE_ALL, a later SEQUENTIAL_ITERATION leaves sequential iteration off.
        // ITERATION then STORE_ALL switch it off even when it was allowed earlier. STORE_ALL does
        // not set m_isIterated.
        if (requirement == Provider.TRACE)
            
            m_isTracingEnabled = true;

        else if (requirement == Provider.RESET)

            m_isResetRequired = true;

        else if (requirement == Provider.ITERATION) {

            m_isIterationRequired = true;
            m_isIterated = true;
            m_isSequentialNodeIterationAllowed = false;

        } else if (requirement == Provider.SEQUENTIAL_ITERATION) {

            m_isSequentialNodeIterationAllowed =
                !m_isIterationRequired && !m_isStoreAllRequired;
            m_isIterated = true;

        } else if (requirement == Provider.STORE_ALL) {

            m_isStoreAllRequired = true;
            m_isSequentialNodeIterationAllowed = false;

        }
        
    }

    public boolean isVarying() {

        return true;

    }

    public boolean isLastSaved() {

        return m_saveLast ||
            m_positionGenerator != null &&
            m_positionGenerator.isLastSaved();

    }
    
    public void reset(CompilerCache compilerCache,
        ByteCodeOutputStream out) {

        // Position is cleared before the saved last index is set back to -1 and before the
        // provider itself is reset; a fresh sequence also sets its counters' last and loopback
        // back, so a last() found (or not) over the previous sequence is not reused.
        resetPosition(compilerCache, out);
        if (m_positionGenerator != null)
            m_positionGenerator.reset(compilerCache, out);

        if (m_saveLast) {

            out.push(-1);
            out.store(m_lastIndex);

        }

        // Provider-specific reset runs last; in this class the hook is empty.
        resetProvider(compilerCache, out);

    }

    public void saveLast() {

        // setLast reads and writes m_positionIndex, so position tracking has to be on. saveLast
        // must be called before install, or m_lastIndex is never allocated and pushLast loads a
        // null reference.
        require(Provider.RESET);
        trackPosition();
        m_saveLast = true;

    }

    public VarReference pushLast(CompilerCache compilerCache,
        ByteCodeOutputStream out) {

        // Leaves the current last index on the operand stack; -1 means the end has not been
        // reached yet.
        out.load(m_lastIndex);

        return m_lastIndex;

    }
    
    public ByteCodeOutputStream install(CompilerCache compilerCache,
        ByteCodeOutputStream out) {

        // The last-index local has to be initialised before the provider's own code, and doFnLast
        // is emitted after it because it acts on the value that code leaves on the stack.
        initializeLast(compilerCache, out);
        super.install(compilerCache, out);
        doFnLast(compilerCache, out);
        
        return out;

    }

    protected void initializeLast(CompilerCache compilerCache,
        ByteCodeOutputStream out) {

        if (m_saveLast) {

            // A new int local per install, initialised to -1 so the IFGE tests in doFnLast read it
            // as not yet known.
            m_lastIndex = VarReference.create(ClassInfo.PRIMITIVE_INT,
                compilerCache);

            out.push(-1);
            out.store(m_lastIndex);

        }

    }

    public boolean isExactlyOne() {

        return false;

    }

    public void doFnLast(CompilerCache compilerCache,
        ByteCodeOutputStream out) {

        if (m_saveLast || m_positionGenerator != null) {

            // The copied result is tested. For a singleton, IFEQ on IS_EMPTY jumps to ifStart when
            // the value is present; otherwise IFNE jumps there. Falling through means the end was
            // reached.
            out.dup();

            if (isSingleton()) {

                out.invoke(XMLTypes.IS_EMPTY);
                out.write(ByteCode.IFEQ);

            } else {

                out.write(ByteCode.IFNE);

            }

            final int ifStart = out.leap();
            final IntStack ifLater = new IntStack(2);
            int rebl = 0;

            if (m_saveLast) {

                // At the end, a position equal to 1 jumps straight to the end of this block and
                // skips both the recording and the restart.
                out.load(m_positionIndex);
                out.push(1);

                out.write(ByteCode.IF_ICMPEQ);
                rebl = out.leap();

                // If last is already known (0 or more), setLast is skipped. Otherwise the position
                // is recorded and control goes to the restart block so the sequence is replayed.
                out.load(m_lastIndex);
                out.write(ByteCode.IFGE);

                final int ifLastEnd = out.leap();

                setLast(compilerCache, out);

                out.write(ByteCode.GOTO);
                ifLater.push(out.leap());

                out.land(ifLastEnd);

            }

            // Each counter in the chain can add its own jump to the restart block to ifLater.
            if (m_positionGenerator != null)
            
                m_positionGenerator.setLast(compilerCache, out, ifLater);

            out.write(ByteCode.GOTO);

            final int elBegin = out.leap();

            // Restart block: drop the copied value, with POP2 for non-singletons, reset the
            // provider and its position, then jump to takeControl.
            if (!ifLater.isEmpty()) {

                while (!ifLater.isEmpty())
            
                    out.land(ifLater.pop());

                out.write(isSingleton() ? ByteCode.POP : ByteCode.POP2);

                restart(compilerCache, out);
                // A counter over a reference that loops under this base replays that reference too.
                if (m_positionGenerator != null && m_positionGenerator.m_provider != this)
                    m_positionGenerator.restart(compilerCache, out);

                out.write(ByteCode.GOTO);

                takeControl(out);

            }

            // Value present: while last is still -1, the item is dropped and control loops back.
            // This continues until the end is found and last is known.
            out.land(ifStart);

            int ifLast = 0;

            // With saveLast off, nothing is emitted here, and a present value falls through with
            // its copy still on the stack.
            if (m_saveLast) {

                out.load(m_lastIndex);
                out.write(ByteCode.IFGE);

                ifLast = out.leap();

                out.write(isSingleton() ? ByteCode.POP : ByteCode.POP2);

                out.write(ByteCode.GOTO);

                takeControl(out);

            }

            if (elBegin > 0)
            
                out.land(elBegin);

            if (m_saveLast) {

                // Both the position-1 exit and the last-known exit land here, after all the code
                // emitted above.
                out.land(rebl);
                out.land(ifLast);

            }

        }

    }

    public void restart(CompilerCache compilerCache,
        ByteCodeOutputStream out) {

        // Unlike reset, this leaves m_lastIndex alone, so a last position found during the first
        // pass survives the replay.
        resetProvider(compilerCache, out);
        resetPosition(compilerCache, out);

    }

    public void setLast(CompilerCache compilerCache,
        ByteCodeOutputStream out) {

        // Example: if the position is 4 when the exhausted probe is seen, last becomes 3 and the
        // position goes back to 0 for the replay.
        out.increment(m_positionIndex, -1);
        out.load(m_positionIndex);
        out.store(m_lastIndex);
        out.push(0);
        out.store(m_positionIndex);

    }

    public Provider getBase() {

        return this;

    }

    public boolean isCached() {

        return false;

    }

    public boolean isDependent() {

        // Dependent whenever some counter, this object or a generator, follows position.
        return getPathCounter() != null;

    }

    public boolean isResetRequired() {

        return m_isResetRequired;

    }

    public void resetPosition(CompilerCache compilerCache,
        ByteCodeOutputStream out) {

        // Clears the whole counter chain first, then zeroes this provider's own position if it is
        // tracked.
        if (m_positionGenerator != null) {

            m_positionGenerator.clear(out, compilerCache);

        }

        if (isPositionTracked()) {

            out.push(0);
            out.store(m_positionIndex);

        }

    }

    public int getAxis() {

        return 3;

    }

    /**
     * The flags below are written only by require(), and the final getters after them expose them
     * to subclasses and to inheritRequirements.
     */
    private boolean m_isIterated;

    private boolean m_isIterationRequired;

    private boolean m_isSequentialNodeIterationAllowed;

    private boolean m_isStoreAllRequired;

    private boolean m_isTracingEnabled;

    public final boolean isIterated() {

        return m_isIterated;

    }

    public final boolean isNodeIterationRequired() {

        return m_isIterationRequired;

    }

    public final boolean isSequentialNodeIterationAllowed() {

        return m_isSequentialNodeIterationAllowed;

    }

    public final boolean isStoreAllRequired() {

        return m_isStoreAllRequired;

    }

    public boolean isTracingEnabled() {

        return m_isTracingEnabled;

    }

    /**
     * Causes requirements of source to be passed through to
     * target.
     *
     * @param target where the requirements are acted upon
     * @param source where the requirements came from.
     */
    protected static void inheritRequirements(Provider target,
        Provider source) {

        // STORE_ALL is not passed on. Because RESET, TRACE, ITERATION and SEQUENTIAL_ITERATION are
        // applied to target in that order, its ITERATION flag can still switch off sequential
        // iteration that source allowed.
        if (source.isResetRequired())

            target.require(Provider.RESET);

        if (source.isTracingEnabled())
            
            target.require(Provider.TRACE);
        
        if (source.isNodeIterationRequired())
            
            target.require(Provider.ITERATION);

        if (source.isSequentialNodeIterationAllowed())

            target.require(Provider.SEQUENTIAL_ITERATION);

    }

    protected final void checkTracing(CompilerCache compilerCache,
        ByteCodeOutputStream out) {

        if (isTracingEnabled()) {
        
        }

    }

    protected final void includeMetaNodes(ByteCodeOutputStream out,
        MetaReferenceSet selector) {

        includeMetaNodes(out, selector, false);

    }

    protected final void includeMetaNodes(ByteCodeOutputStream out,
        MetaReferenceSet metaNodes, boolean encodeAsRange) {
        
        // A null set and INCLUDE_ALL both emit the 0/0 handle pair; otherwise each handle pair
        // comes from the set.
        if (metaNodes != null && metaNodes != Refinable.INCLUDE_ALL) {

            if (encodeAsRange) {

                // Range form: one INCLUDE_META_NODE call on a copy of the InputSequence. It passes
                // the parent decoration's handle, or 0 when there is no parent, and then the
                // generic root handle.
                final GenericDecoration genericRoot =
                    metaNodes.getGenericDecoration();
                final GenericDecoration correlateRoot =
                    genericRoot.getParent();
                final int correlateRootHandle =
                    correlateRoot != null ? correlateRoot.getGenericHandle() : 0;
                final int genericRootHandle =
                    genericRoot.getGenericHandle();
                
                out.write(DUP); // InputSequence

                out.push(correlateRootHandle); // int
                out.push(genericRootHandle); // int

                out.invoke(InputSequence.INCLUDE_META_NODE);

            } else {

                final UnsyncStringBuffer rangeEncoding =
                    new UnsyncStringBuffer();

                int lastCorrelateRootHandle = -1, lastGenericRootHandle = -1;

                // Builds a string of char pairs (correlate handle, generic handle) in
                // ordered-iterator order. Casting to char keeps only the low 16 bits of each
                // handle.
                for (Iterator metas = metaNodes.orderedIterator();
                    metas.hasNext();) {

                    final MetaReference key =
                        (MetaReference) metas.next();
                    // getParent() returns null in this class, so the correlate root here is
                    // key.getParent(); subclasses with a parent correlate against
                    // parent.getIncluded().
                    final Refinable parent = getParent();
                    final MetaReference correlateRoot =
                        parent != null ?
                        key.correlateTo(parent.getIncluded()) :
                        key.getParent();
                    final int correlateRootHandle =
                        correlateRoot != null ? correlateRoot.getHandle() : 0;
                    final int genericRootHandle =
                        key.getMetaNode().getHandle();

                    // Only consecutive repeats are skipped. For example, pairs (2,5),(2,5),(3,5)
                    // encode as the four chars 2,5,3,5, while a pair that reappears later is
                    // written again.
                    if (correlateRootHandle != lastCorrelateRootHandle
                        || genericRootHandle != lastGenericRootHandle) {
                    
                        lastCorrelateRootHandle = correlateRootHandle;
                        lastGenericRootHandle = genericRootHandle;
                        rangeEncoding.append((char) correlateRootHandle);
                            
                        rangeEncoding.append((char) genericRootHandle);
                        
                        // flush the temporary buffer once it reaches
                        // the constant string capacity
                        if (rangeEncoding.length() == 65534 //0xfffe
                            ) {
                        
                            out.push(rangeEncoding); // String
							
                            out.invoke(InputUtility.INCLUDE);
							
                            rangeEncoding.clear();

                        }

                    }

                }

                // push whatever remains as a constant String
                if (rangeEncoding.length() > 0) {
                
                    out.push(rangeEncoding); // String

                    out.invoke(InputUtility.INCLUDE);

                }
                    
            }

        } else {

            out.write(DUP);
            
            out.push(0);
            
            out.push(0);

            out.invoke(InputSequence.INCLUDE_META_NODE);
            
        }
        
    }

    protected final void useIterable(CompilerCache compilerCache,
        ByteCodeOutputStream out) {
        
        // The copy is cast to Iterable and used for the call, so the original reference stays on
        // the stack.
        out.write(DUP);

        out.checkCast(getLexicalForm(),
            com.drabenix.xquery.io.Iterable.CLASS);

        // boolean
        out.push(!isSequentialNodeIterationAllowed());

        out.invoke(
            com.drabenix.xquery.io.Iterable.USE_ITERATION);
        
    }

    protected static Source mergeSources(Provider provider1,
        Provider provider2) {
        
        assert provider1 != null :
            "AbstractProvider::mergeSources(): provider1 is null.";
       
        assert provider2 != null :
            "AbstractProvider::mergeSources(): provider2 is null.";
        
        final Source origin1 = provider1.getOrigin();
        final Source origin2 = provider2.getOrigin();
        
        // A null origin counts as no source. Two equal origins give that origin, and two different
        // ones give MULTI_SOURCED. For example, origins (A, null) give A and (A, B) give
        // MULTI_SOURCED.
        return origin1 == null ? origin2 :
            origin2 == null ? origin1 :
            origin1 == origin2 ? origin1 :
            MULTI_SOURCED;
        
    }
    
    /**
     * Same rules as the two-provider form, for when one origin is already known, for example the
     * result of an earlier merge.
     */
    protected static Source mergeSources(Source origin1, Provider provider2) {
        
        assert provider2 != null :
            "AbstractProvider::mergeSources(): provider2 is null.";
               
        final Source origin2 = provider2.getOrigin();
        
        return origin1 == null ? origin2 :
            origin2 == null ? origin1 :
            origin1 == origin2 ? origin1 :
            MULTI_SOURCED;
        
    }

    /**
     * No parent by default, which makes includeMetaNodes correlate each key with its own parent.
     */
    public Refinable getParent() {
        
        return null;
        
    }

}
