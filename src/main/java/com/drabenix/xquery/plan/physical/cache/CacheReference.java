/*
 * A plan node for one read of a cache provider's sequence, wrapping the provider whose output is
 * cached (m_cached). While cached, it emits bytecode that loads a cache sequence by index, stores
 * it in its sequence variable and ends it in cleanUp. After getCached(true, ...) it is uncached,
 * and most code-generation calls forward to m_delegate or m_cached instead. References form a
 * tree: m_parent and m_cacheParent point to a parent reference, or are null when the reference
 * hangs directly off m_cache, and children come from indirect, cacheDirect and directImpl. Prime
 * references own setup of the cached provider, and non-prime ones route their sequence loads
 * through their prime when left out of the plan.
 */
package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.cache.CacheSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Counter;
import com.drabenix.xquery.plan.physical.Hideable;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.ProviderMutator;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CacheReference extends AbstractReference implements Cached, Hideable {

    /**
     * Position among sibling references. setReferences assigns it counting up from its startIndex
     * argument, and setTopLevel resets it to zero; zero together with m_cache.isLet() makes isLet
     * true.
     */
    protected int m_index;
    /**
     * Cache provider read by this reference; it serves as the origin and the index source, and as
     * the fallback for virtualSequence and unreference when m_cacheParent is null.
     */
    protected CacheProvider m_cache;
    /**
     * Set to the same object as m_parent at construction, typed as Cached; setTopLevel rewrites it
     * on children, so it can diverge from m_parent.
     */
    protected Cached m_cacheParent;
    /**
     * Provider whose output is cached; add and remove notices pass to it, it is rendered beneath
     * this node, and getCached returns it.
     */
    protected Provider m_cached;

    /**
     * Filled only through addInherited on a prime reference, and searched by checkExisting after
     * the direct references.
     */
    private List<CacheReference> m_inheritedReferences;
    /**
     * Restrict steps recorded by layerOver while this reference is referenced; setup walks each
     * one's step chain.
     */
    private List<Restrict> m_restrictions;

    /**
     * Set by getCached(true, ...); from then on many methods forward to m_delegate or m_cached and
     * emit no cache-sequence code.
     */
    private boolean m_isUncached;
    /**
     * Last non-null branch passed to getLastCounter; on uncaching with position tracking, it is
     * cast to ProviderMutator and repointed at m_cached.
     */
    private Provider m_position;
    /**
     * Assigned only in getCached(true, delegate), defaulting to m_cached, so it stays null while
     * cached.
     */
    private Provider m_delegate;
    /**
     * Reference this one was derived from with the same input mode and cardinality; null makes
     * this reference prime.
     */
    private Cached m_primeReference;

    private static final CharArrayReference LOCAL_NAME = new CharString("cache-reference");

    public CacheReference(CacheProvider cache, Cached parent, int index, Provider cached, int inputMode, int type, boolean exactlyOne, boolean parentDirect,
                          Cached primeReference) {
        // The included set is taken from the cached provider when it is refinable, otherwise
        // INCLUDE_ALL; the exactlyOne flag is passed to super inverted.
        super(cached.getLexicalForm(), 3, !exactlyOne, cached.isRefinable() ? ((Refinable) cached).getIncluded() : INCLUDE_ALL, parentDirect);

        assert cache != null : "CacheReference(): cache is null.";
        m_cache = cache;
        m_parent = parent;
        m_cacheParent = parent;
        m_index = index;
        m_cached = cached;
        m_inputMode = inputMode;
        m_type = type;
        m_primeReference = primeReference;
    }

    //
    // AbstractReference
    //

    public void notifyRemoved() {
        super.notifyRemoved();
        m_cached.notifyRemoved();
    }

    public void notifyAdded() {
        super.notifyAdded();
        m_cached.notifyAdded();
    }

    public Provider getActual() {
        // Once removed, this wrapper resolves through the cached provider rather than itself.
        return isRemoved() ? m_cached.getActual() : super.getActual();
    }

    //
    // Renderable

    public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {
        // When uncached, only the cached provider is rendered, at the same depth; otherwise this
        // element is rendered and the cached provider goes one level deeper.
        if (m_isUncached) {
            m_cached.render(nameTable, outputSequence, depth);
        } else {
            super.render(nameTable, outputSequence, depth);
            m_cached.render(nameTable, outputSequence, ++depth);
        }
    }

    //
    // AbstractElement

    protected CharArrayReference getLocalName() {
        return LOCAL_NAME;
    }

    //
    // AbstractProvider

    public void setup(CompilerCache cache) {
        if (m_isUncached) {
            if (m_delegate == null) {
                m_cached.setup(cache);
            } else {
                m_delegate.setup(cache);
            }
        } else {
            super.setup(cache);
            // A non-prime reference sets up m_cached only when it is itself a cache reference,
            // leaving a shared plain provider to the prime.
            if (isPrime() || m_cached.isCached()) {
                m_cached.setup(cache);
            }

            if (m_restrictions != null) {
                Iterator itr = m_restrictions.iterator();

                while (itr.hasNext()) {
                    PlanStep step = (PlanStep) itr.next();

                    // set up every physical step of the layered restriction plan
                    while (step != null) {
                        if (step.isPhysical()) {
                            ((PhysicalStep) step).setup(cache);
                        }

                        step = step.next();
                    }
                }
            }
        }
    }

    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream generator) {
        // Calls m_delegate unconditionally, so getCached(true, ...) must have supplied it before
        // this runs.
        if (m_isUncached) {
            return m_delegate.preamble(cache, generator);
        } else {
            if (m_cacheParent != null) {
                // The load code must come first: the store below saves the loaded sequence into
                // this reference's variable, which cleanUp reads back.
                m_cacheParent.virtualSequence(this, generator, cache);
            } else {
                m_cache.virtualSequence(this, generator, cache);
            }
            checkTracing(cache, generator);
            generator.store(getSequenceIndex());
            return super.preamble(cache, generator);
        }
    }

    public ByteCodeOutputStream install(CompilerCache cache, ByteCodeOutputStream generator) {
        // With a delegate present nothing is installed here; uncached without a delegate installs
        // the cached provider, and a cached reference uses the base install.
        if (m_delegate == null) {
            return m_isUncached ? m_cached.install(cache, generator) : super.install(cache, generator);
        }
        return generator;

    }

    public void cleanUp(CompilerCache cache, ByteCodeOutputStream generator) {
        super.cleanUp(cache, generator);
        // Reloads the sequence stored by preamble to emit its END call.
        generator.load(getSequenceIndex());
        generator.invoke(InputSequence.END);
    }

    //
    // InputBridge

    public Source getOrigin() {
        return m_cache;
    }

    //
    // Addressor

    public void addOrigins(List<Source> origins) {
        // Origins come from the parent chain, or from the cache itself when there is no parent.
        if (m_parent == null) {
            m_cache.addOrigins(origins);
        } else {
            m_parent.addOrigins(origins);
        }
    }

    public int getQueriableIndex() {
        return m_cache.getQueriableIndex();
    }

    //
    // Physical

    public ByteCodeOutputStream pushPosition(ByteCodeOutputStream generator) {
        return m_isUncached ? m_delegate.pushPosition(generator) : super.pushPosition(generator);
    }

    //
    // Provider

    public final void trackPosition() {
        if (m_isUncached) {
            m_delegate.trackPosition();
        } else {
            super.trackPosition();
        }
    }

    public final void takeControl(ByteCodeOutputStream generator) {
        if (m_isUncached) {
            m_delegate.takeControl(generator);
        } else {
            super.takeControl(generator);
        }
    }

    //
    // Referable

    public void restart(CompilerCache cache, ByteCodeOutputStream generator) {
        if (m_isUncached) {
            m_delegate.restart(cache, generator);
        } else {
            // A cached reference emits restart code only while it is in the plan.
            if (isInPlan()) {
                super.restart(cache, generator);
            }
        }
    }

    public final void resetProvider(CompilerCache cache, ByteCodeOutputStream generator) {
        if (m_isUncached) {
            ((AbstractProvider) m_delegate).resetProvider(cache, generator);
        } else {
            // A non-indirect reference resets its parent first, then, if a reset is required,
            // restarts itself, resets its position and recursively restarts its children, in that
            // order.
            if (!m_isIndirect) {
                m_parent.reset(cache, generator);
            }

            if (isResetRequired()) {
                restart(cache, generator);
                resetPosition(cache, generator);
                resetChildren(generator, cache);
            }
        }
    }

    //
    // RefererImpl

    public void push(CompilerCache cache, ByteCodeOutputStream generator) {
        if (m_isUncached) {
            m_delegate.push(cache, generator);
        } else {
            super.push(cache, generator);
        }
    }

    public void reset(CompilerCache cache, ByteCodeOutputStream generator) {
        if (m_isUncached) {
            m_delegate.reset(cache, generator);
        } else {
            super.reset(cache, generator);
        }
    }

    public Counter getLastCounter(Provider branch) {
        // A path-ended reference takes its counter from its base; otherwise the branch is
        // remembered so getCached can retarget it later.
        if (isPathEnded()) {
            return getBase().getLastCounter(branch);
        }

        if (branch != null) {
            m_position = branch;
        }

        return super.getLastCounter(branch);
    }

    //
    // ChildReference

    public boolean isRefinable() {
        return m_cached.isRefinable();
    }

    public final void require(int requirement) {
        // STORE_ALL and GET_TYPED_VALUE go to the prime and the cached provider, not to super.
        // UNIQUE_ID goes to the originator and then falls through to super, like RESET, TRACE and
        // ITERATION. Any other requirement is ignored.
        switch (requirement) {
            case Provider.STORE_ALL:
            case Provider.GET_TYPED_VALUE:
                if (m_primeReference != null) {
                    m_primeReference.require(requirement);
                }
                m_cached.require(requirement);
                break;
            case Provider.UNIQUE_ID:
                // promote the requirement to the originator as well
                getOriginator().require(requirement);
                // FALL-THROUGH
            case Provider.RESET:
            case Provider.TRACE:
            case Provider.ITERATION:
                super.require(requirement);
                break;
            default:
                break;
        }
    }

    //
    // Cached

    public final Provider indirect(XQueryExpression context, int inputMode, int type, boolean exactlyOne) {
        // if the input mode matches the request the reference is reused; a context request reuses
        // it too, unless it caches typed values only (modes 1 and 8), which have no node to navigate
        if (m_inputMode != inputMode && (inputMode != 4 || m_inputMode == 1 || m_inputMode == 8)) {

            // Example: a mode 4 reference asked for mode 0 switches itself to mode 0 and makes the
            // cached provider store everything, then is reused. A mode 11 reference asked for mode
            // 0 is reused unchanged. Any other mismatch not excused above gets a separate
            // reference through cacheDirect.
            if (m_inputMode == 4 && inputMode == 0) {
                m_cached.require(Provider.STORE_ALL);
                m_inputMode = 0;
            } else if (m_inputMode != 11 || inputMode != 0) {
                // possibly split the fork
                return cacheDirect(context, inputMode, type, exactlyOne);
            }
        }

        if (exactlyOne) {
            // Single-item requests get an Indirect wrapper over this reference, not a new cache
            // reference.
            return new Indirect(context, this, exactlyOne);
        }

        // determine if this reference will be a prime reference.
        CacheReference primerReference = null;

        // Example: if this reference has mode 0 and is not exactly-one, a mode 0 request makes
        // this the prime of the new reference; any other combination leaves the new one prime
        // itself.
        if (inputMode == getInputMode() && exactlyOne == isExactlyOne()) {
            primerReference = this;
        }

        // The new reference takes the resolved index and the same cache, parent and cached
        // provider; exactlyOne is necessarily false here.
        return new CacheReference(m_cache, (Cached) m_parent, getIndex(true), m_cached, inputMode, type, false, exactlyOne, primerReference);
    }

    public final boolean isCached() {
        return true;
    }

    /**
     * Example: m_index 2 over a cached reference resolving to 5 in a shadowing cache yields 5. An
     * index of 0 on a non-direct reference whose cached reference is uncached stays 0. Resolution
     * recurses down the chain of cached references.
     */
    public final int getIndex(boolean resolve) {
        int index = m_index;

        // when resolving through a shadowing cache, take the index of the cached reference
        if (resolve && m_cached.isCached() &&
                !(m_index == 0 && !isDirect() && ((CacheReference) m_cached).m_isUncached) &&
                m_cache.willShadow()) {
            index = ((Cached) m_cached).getIndex(resolve);
        }

        return index;
    }

    /**
     * Depth-first: each non-removed child is restarted and then its own children; removed children
     * and their subtrees are skipped. Every child is cast to CacheReference.
     */
    public void resetChildren(ByteCodeOutputStream generator, CompilerCache cache) {
        Iterator itr = references();

        while (itr.hasNext()) {
            CacheReference reference = (CacheReference) itr.next();
            if (!reference.isRemoved()) {
                reference.restart(cache, generator);
                reference.resetChildren(generator, cache);
            }
        }
    }

    public boolean isTransient() {
        // True if this reference or any reference up the m_cacheParent chain has been uncached.
        return m_isUncached || (m_cacheParent != null && m_cacheParent.isTransient());
    }

    public void virtualSequence(CacheReference current, ByteCodeOutputStream generator, CompilerCache cache) {
        // A non-included reference with a prime lets the prime load the sequence. Otherwise the
        // parents are climbed to the first included one, which must be Cached. An included
        // reference emits the load itself, using its own sequence variable with current's index
        // and input mode.
        if (m_primeReference != null && !isIncludedInPlan()) {
            m_primeReference.virtualSequence(current, generator, cache);
            return;
        }

        if (!isIncludedInPlan()) {
            Refinable prime = getParent();

            while (!prime.isIncludedInPlan()) {
                prime = prime.getParent();
            }

            assert prime.isCached();
            ((Cached) prime).virtualSequence(current, generator, cache);
        } else {
            loadImpl(current, generator, getSequenceIndex());
        }
    }

    public boolean layerOver(Restrict parent) {
        // A referenced node records the restriction and accepts it. Otherwise the request passes
        // to the cached provider, or, once removed, to the cache parent; it returns false when
        // removed with no cache parent.
        if (m_isReferenced) {
            if (m_restrictions == null) {
                m_restrictions = new ArrayList<Restrict>();
            }
            m_restrictions.add(parent);
            return true;
        } else {
            return !isRemoved() ? ((Cached) m_cached).layerOver(parent) :
                    (m_cacheParent != null && m_cacheParent.layerOver(parent));
        }
    }

    /**
     * Besides zeroing the index, children are re-pointed past this node: children whose m_parent
     * is this take its cache parent, and every child's cache parent becomes this node's.
     */
    public void setTopLevel() {
        // index starts from zero in top-level Let
        m_index = 0;

        Iterator itr = references();

        while (itr.hasNext()) {
            CacheReference child = (CacheReference) itr.next();

            if (child.m_parent == this) {
                child.m_parent = m_cacheParent;
            }

            child.m_cacheParent = m_cacheParent;
        }
    }

    public final void unreference(CacheReference reference) {
        removeReference(reference);
        // Clearing the flag makes later layerOver calls on the child forward instead of recording.
        reference.m_isReferenced = false;
    }

    public final CacheProvider getOriginator() {
        return m_cache.getOriginator();
    }

    public final Provider getCached(boolean uncache, Provider delegate) {
        // Uncaching detaches this reference from its parent or cache and switches to the delegate.
        // It then hands the cached provider the state this wrapper held, since the provider will
        // now run directly: counter, position tracking, saveLast, and the RESET and TRACE
        // requirements.
        if (uncache) {
            // notify the originator of the uncaching intent so the sequence will
            // be correctly handled
            if (m_cacheParent != null) {
                m_cacheParent.unreference(this);
            } else {
                m_cache.unreference(this);
            }

            m_isUncached = true;
            m_delegate = delegate == null ? m_cached : delegate;

            if (!m_isIndirect) {
                // Uncaching cascades up: a parent other than the originator is uncached too, and
                // m_cached is reparented under what it returns.
                if (getOriginator() != m_parent) {
                    ((ChildReference) m_cached).setParent((Refinable) ((Cached) m_parent).getCached(true, null));
                }
            }

            if (m_positionGenerator != null) {
                m_cached.setCounter(m_positionGenerator);
            }

            if (isPositionTracked()) {
                ((ProviderMutator) m_position).setProvider(m_cached);
                m_cached.trackPosition();
            }

            if (m_saveLast) {
                m_cached.saveLast();
            }

            if (isResetRequired() || parentRequiresReset()) {
                m_cached.require(Provider.RESET);
            }

            if (isTracingEnabled()) {
                m_cached.require(Provider.TRACE);
            }
        } else {
            // Without uncaching, the call follows a chain of already-uncached cached references to
            // the innermost provider.
            if (m_cached.isCached() && ((CacheReference) m_cached).m_isUncached == true) {
                return ((Cached) m_cached).getCached(uncache, delegate);
            }
        }

        return m_cached;
    }

    //
    // Refinable

    public final MetaReferenceSet getIncluded() {
        return m_cached.isRefinable() ? ((Refinable) m_cached).getIncluded() : INCLUDE_ALL;
    }

    public final void reference(ByteCodeOutputStream generator, CompilerCache cache) {
        assert m_cached instanceof Refinable : "Temporary::reference(): m_cached is not Refinable.";
        if (m_isUncached) {
            // An uncached reference refers through m_cached when the delegate is m_cached or
            // itself cached, otherwise through the delegate.
            Refinable delegate = (m_delegate == m_cached || m_delegate.isCached()) ? (Refinable) m_cached : (Refinable) m_delegate;
            delegate.reference(generator, cache);
        } else {
            super.reference(generator, cache);
        }
    }

    public char getDisposition() {
        // 'C' only for a single-binding indirect reference, 's' in every other case.
        return isSingleBinding() && m_isIndirect ? 'C' : 's';
    }

    //
    // Activeable

    public void setActual(Refinable actual) {
        assert false : "CacheReference::setActual(): CacheReferences should be uncached.";
    }

    //
    // Referer

    public final int getInputMode() {
        return m_inputMode;
    }

    /**
     * Example: a startIndex of 3 with three references gives them indices 4, 5 and 6 and returns
     * 6. Every entry is cast to CacheReference.
     */
    public int setReferences(List<ChildReference> references, int startIndex) {
        Iterator itr = references.iterator();

        while (itr.hasNext()) {
            CacheReference ref = (CacheReference) itr.next();
            startIndex++;
            ref.m_index = startIndex;
        }

        reassume(references);
        return startIndex;
    }

    public boolean isLet() {
        return m_index == 0 && m_cache.isLet();
    }

    public boolean passEmpty(boolean branch) {
        return m_isUncached ? ((ChildReference) m_cached).passEmpty(branch) : super.passEmpty(branch);
    }

    ///////////
    // AbstractReference
    ///////////

    protected final AbstractReference directImpl(XQueryExpression context, int inputMode, int type, MetaReferenceSet included, int builtIns) {
        // The cached provider builds its own direct refinable, and the cache registers a new
        // reference over it with this reference as parent.
        Refinable cached = ((Refinable) m_cached).direct(context, inputMode, type, included, builtIns);

        return m_cache.reference(this, cached, type, builtIns, true, false);
    }

    ///////////
    // AbstractElement
    ///////////

    protected void renderAttributes(QNameTable nameTable, OutputSequence outputSequence, int index) throws TLException {
        int attributeIndex = 0;

        outputSequence.storeAttribute(++attributeIndex, null, nameTable.get(null, "cache-index"), new XSInteger(m_index), index, null, null, true);
        outputSequence.storeAttribute(++attributeIndex, null, nameTable.get(null, "cache-index-resolved"), new XSInteger(getIndex(true)), index, null, null, true);

        // is-prime reports only whether m_primeReference is null, whereas isPrime also counts a
        // removed prime. The prime attribute carries the prime's hash code at index + 1.
        outputSequence.storeAttribute(++attributeIndex, null, nameTable.get(null, "is-prime"), XSBoolean.getBoolean(m_primeReference == null), index, null, null, true);
        outputSequence.storeAttribute(0, null, nameTable.get(null, "prime"), new UnsyncStringBuffer().append(getPrime().hashCode()), index + 1, null, null, true);

        outputSequence.storeAttribute(++attributeIndex, null, nameTable.get(null, "is-transient"), XSBoolean.getBoolean(isTransient()), index, null, null, true);
        outputSequence.storeAttribute(++attributeIndex, null, nameTable.get(null, "is-shadowed"), XSBoolean.getBoolean(m_cache.willShadow()), index, null, null, true);
    }

    protected boolean isRendered() {
        // it should not recursively call itself
        return super.isRendered() && m_startIndex > 0;
    }

    /**
     * Equality is identity; matches holds the field-based comparison used for lookups.
     */
    public boolean equals(Object o) {
        return this == o;
    }

    public final boolean isPrime() {
        // A reference whose prime has been removed becomes prime itself.
        return m_primeReference == null || m_primeReference.isRemoved();
    }

    public final Cached getPrime() {
        // Follows prime links through child references to the root prime, stopping at a prime that
        // is not a child reference.
        Cached cached = this;

        if (m_primeReference != null) {
            cached = m_primeReference.isChildReference() ? ((CacheReference) m_primeReference).getPrime() : m_primeReference;
        }
        return cached;
    }

    public final List<Restrict> getRestrictions() {
        return m_restrictions;
    }

    protected ChildReference addReference(AbstractReference reference) {
        super.addReference(reference);

        // A prime child added under a non-prime reference is also registered as inherited on the
        // root prime, when that prime is a child reference, so checkExisting on the prime can find
        // it.
        if (!isPrime() && ((CacheReference) reference).isPrime()) {
            if (getPrime().isChildReference()) {
                ((CacheReference) getPrime()).addInherited((CacheReference) reference);
            }
        }

        return reference;
    }

    /**
     * Returns the first prime reference matching cardinality, included set and input mode,
     * searching direct children before inherited ones, or null if none matches.
     */
    public final Cached checkExisting(boolean exactlyOne, MetaReferenceSet included, int inputMode) {
        // check direct and inherited references
        Iterator itr = references();

        while (itr.hasNext()) {
            CacheReference reference = (CacheReference) itr.next();
            if (reference.isPrime() && reference.matches(exactlyOne, included, inputMode)) {
                return reference;
            }
        }

        itr = inheritedReferences();
        while (itr.hasNext()) {
            CacheReference reference = (CacheReference) itr.next();
            if (reference.isPrime() && reference.matches(exactlyOne, included, inputMode)) {
                return reference;
            }
        }
        return null;
    }

    public final void subsume(AbstractCache cache) {
        // An absorbing cache inherits position tracking so that tracking is kept.
        m_isSubsumed = true;

        if (isPositionTracked()) {
            cache.trackPosition();
        }
    }

    //
    // Helper Methods
    //

    public static void loadImpl(CacheReference current, ByteCodeOutputStream generator, VarReference sequenceIndex) {
        generator.load(sequenceIndex);
        generator.push(current.getLexicalForm());
        generator.push(current.getIndex(true));
        generator.push(current.getInputMode());
        generator.push(false);
        generator.push(current.isParentDirect());
        generator.invoke(InputSequence.LOAD);
        generator.dup();
        generator.checkCast(current.getLexicalForm(), CacheSequence.CLASS);
        generator.push(current.getType());
        generator.invoke(CacheSequence.SET_TYPE);
    }

    public Refinable getIndirect(XQueryExpression context, int inputMode, int type, boolean exactlyOne) {
        return (Refinable) indirect(context, inputMode, type, exactlyOne);
    }

    protected final void addInherited(CacheReference cacheReference) {
        // Only a prime reference may receive inherited references, and only prime references are
        // added.
        assert cacheReference != null;
        assert isPrime() : "this is not the prime sequence.";
        assert cacheReference.isPrime() : "cacheReference is not prime.";

        if (m_inheritedReferences == null) {
            m_inheritedReferences = new ArrayList<CacheReference>();
        }

        m_inheritedReferences.add(cacheReference);
    }

    protected final Iterator<CacheReference> inheritedReferences() {
        // Returns an empty iterator when nothing has been inherited, so callers need no null
        // check.
        return m_inheritedReferences != null ? m_inheritedReferences.iterator() : NullIterator.getInstance();
    }

    protected Provider cacheDirect(XQueryExpression context, int inputMode, int type, boolean exactlyOne) {

        // The new reference's parent is the actual form of this reference's parent for multi-item
        // requests when a parent exists, otherwise this reference. It reads the cached provider's
        // own indirect and is added as this reference's child.
        return addReference(
                m_cache.reference(!exactlyOne &&
                    getParent() != null ? (Cached) getParent().getActual() : this,
                        m_cached.indirect(context, inputMode, type,
                                    exactlyOne), inputMode, type, false, exactlyOne));
    }

    boolean matches(boolean exactlyOne, MetaReferenceSet included, int inputMode) {
        // All three must match: cardinality, included set, by equals, and input mode.
        return isExactlyOne() == exactlyOne && getIncluded().equals(included) && getInputMode() == inputMode;
    }
}
