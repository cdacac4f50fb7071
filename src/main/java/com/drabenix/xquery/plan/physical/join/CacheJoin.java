/*
 * Generates bytecode for a physical-plan join step that evaluates its source once into a virtual
 * sequence from the runtime cache, then replays that sequence for each reference. setup must run
 * before joinPreamble; joinPreamble fetches the sequence root and clears a first-pass flag.
 * joinRender installs the source on the first pass only, caches its items and jumps back into the
 * source, then resets the source and steps the sequence. Plan rewrites change how the step
 * behaves: hashOptimize installs a hash algorithm, optimize folds a single direct child into this
 * step, uncache and removeCache replace references with their cached steps, and cache turns an
 * owner join into a reference over its load document.
 */
package com.drabenix.xquery.plan.physical.join;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.join.hash.NestedInputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.PlanSteps;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.Hideable;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.LoadDocument;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.cache.AbstractCache;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The flags m_uncached and m_isShallow switch many methods between driving this join's own
 * sequence and delegating to the source or root.
 */
public class CacheJoin extends AbstractCache
{
	// The start source is the source of this join (which likely is a load document).
	private Hideable m_source;
	/**
	 * Steps taken over by subsume. Until then the direct setup, install and cleanup methods handle
	 * only the source, and buildShallowRoot stops after referencing the source.
	 */
	private PlanSteps m_planSteps;
	/**
	 * Set by uncache, and by cache on the owner. Afterwards resetProvider, virtualSequence and
	 * getIncluded go to the source, originator or root instead of this join's sequence.
	 */
	private boolean m_uncached;
	/**
	 * Set only by convertToShallowHashJoin. A shallow join counts as removed and not cached,
	 * reports its source as actual, and skips the sequence END in joinCleanup.
	 */
	private boolean m_isShallow;
	/**
	 * Set on the cache passed to another join's hashOptimize once that join's hash algorithm reads
	 * from it.
	 */
	private boolean m_isShared;
	/**
	 * Starts as the source; subsume moves it to the last refinable provider of the same scope.
	 */
	private Refinable m_root;
	/**
	 * Once set by markForPushJoin, hashOptimize leaves the join algorithm unchanged.
	 */
	private boolean m_isMarkedForPushJoin;

	/**
	 * Local that holds the InputSequence. It is created in setup, so getSequenceIndex returns null
	 * before setup runs.
	 */
	private VarReference m_sequenceVar;
	/**
	 * Boolean local that stays false until the first joinRender pass has installed the source.
	 */
	private VarReference m_flagVar;

	public CacheJoin(Hideable source, int cacheCount)
	{
		super(source.getLexicalForm(), source, cacheCount);
		m_source = source;

		// m_sequenceCount is inherited; it starts at zero and is advanced by cache through
		// setReferences.
		m_sequenceCount = 0;
		m_uncached = false;
		m_isShallow = false;
		m_setsEntryPoint = true;
		m_root = source;
		m_isMarkedForPushJoin = false;
	}

	public void render(QNameTable qnameTable, OutputSequence os, int level)
		throws TLException
	{
		int attrib = 0;

		// Attribute numbers are taken from attrib in order: the element gets 1, the optional
		// algorithm attribute 2, and the id 2 or 3.
		os.storeElement(++attrib, Physical.NAMESPACE_PREFIX, qnameTable.get("http://www.rainingdata.com/xquery/physical-plan", "cache-join"), level, null, false);

		// We have a new join algorithm (i.e., this is not the default join algorithm).
		if (m_joinAlgorithm != this)
		{
			os.storeAttribute(++attrib, null, qnameTable.get(null, "algorithm"), new CharString(m_joinAlgorithm.toString()), level + 1, null, null, true);
		}
		
		// The id is a unique identifier other physical plan elements can point to.
		os.storeAttribute(++attrib, null, qnameTable.get(null, "id"), new XSInteger(hashCode()), level + 1, null, null, true);

		// The source is rendered as a child element one level deeper.
		m_source.render(qnameTable, os, level + 1);
	}

	public final int getQueriableIndex()
	{
		return m_source.getQueriableIndex();
	}

	public final void resetProvider(CompilerCache cache, ByteCodeOutputStream stream)
	{
		// A pushed-down join has no sequence of its own, so the source provider resets itself.
		// Otherwise the sequence is reset before the inherited reset runs.
		if (m_uncached) {
			((AbstractProvider) m_source).resetProvider(cache, stream);
		} else {
			stream.load(getSequenceIndex(cache));
			stream.invoke(InputSequence.RESET);
	
			super.resetProvider(cache, stream);	
		}
	}

	/**
	 * Ignores every argument except query and isCache, always wrapping this join in an Indirect.
	 */
	protected Cached rootIndirect(XQueryExpression query, Provider initial, int mode, int type, boolean isStrict, boolean isNested, boolean isCache)
	{
		return new Indirect(query, this, isCache);
	}

	/**
	 * Returns true only when it installs a ForHashAlgorithm. That happens at most once, because
	 * afterwards m_joinAlgorithm is no longer this. With a cache, the hash reads from that other
	 * join; the cache becomes shared and, unless this join is shallow, takes over all of its
	 * references. Without a cache, the hash reads from the sequence provider.
	 */
	public boolean hashOptimize(
		CacheProvider cache,
		Provider sequence,
		Provider prime,
		PhysicalStep sequenceUpdate,
		CharSequence sequencePath,
		Compare compare,
		HashOptions hashOptions,
		PlanSteps planSteps)
	{
		boolean isMarked = false;
		if (!m_isMarkedForPushJoin && m_joinAlgorithm == this) {	
			if (cache != null) {
				m_joinAlgorithm =
					new ForHashAlgorithm(
						cache,
						this,
						prime,
						sequenceUpdate,
						sequencePath,
						compare,
						hashOptions);
				((CacheJoin) cache).m_isShared = true;
				if (!m_isShallow) {
					Iterator cr = references();
					// Each reference is removed through the iterator as it is handed over, so the
					// references are moved rather than duplicated.
					while (cr.hasNext()) {
						((CacheJoin) cache).assume((CacheReference) cr.next());
						cr.remove();
					}
				}
			} else {
				m_joinAlgorithm =
					new ForHashAlgorithm(
						this,
						sequence,
						prime,
						sequenceUpdate,
						sequencePath,
						compare,
						hashOptions);
			}
			isMarked = true;
		}
		return isMarked;
	}

	/**
	 * After uncaching, the source is a cache reference, and the sequence that is loaded belongs to
	 * that reference's originator join.
	 */
	public void virtualSequence(CacheReference caller, ByteCodeOutputStream stream, CompilerCache cache)
	{
		if (m_uncached) {
			CacheReference.loadImpl(caller, stream, ((CacheJoin) ((CacheReference) m_source).getOriginator()).getSequenceIndex(cache));
		} else {
			CacheReference.loadImpl(caller, stream, getSequenceIndex(cache));
		}
	}

	/**
	 * Emits dup, IS_EMPTY, then XOR with 1. This leaves the sequence and a flag that is 1 when the
	 * sequence has items. Steps outside the plan let the root push instead.
	 */
	public void push(CompilerCache cache, ByteCodeOutputStream stream)
	{
		if (isIncludedInPlan()) {
			stream.load(getSequenceIndex(cache));
			stream.dup();
			stream.invoke(InputSequence.IS_EMPTY);
			stream.push(1);
			stream.write(ByteCode.IXOR);
		} else {
			m_root.push(cache, stream);
		}
	}

	public void takeControl(ByteCodeOutputStream stream)
	{
		// Only a join that renders no entry point of its own (removed or shallow) hands control to
		// its source; a jump ahead to a join still to come (an if branch) lands on its entry point.
		if (m_startIndex < 0 && wasRemoved())
		{	
			m_source.takeControl(stream);
		}
		else
		{
			super.takeControl(stream);
		}
	}

	/**
	 * Elides the cache when its only reference is the very next step and there are no root
	 * references. The child's cached provider follows the source, the child is unlinked, the step
	 * after it follows this join, and the child's own references are adopted.
	 */
	public PhysicalStep optimize() throws TLException
	{
		// If the cached sequence is referenced by only one (direct) child, we elide the cache.
		if (m_references != null && m_references.size() == 1 && m_rootReferences == null)
		{
			CacheReference child = (CacheReference) m_references.get(0);

			if (m_next == child)
			{
				// Captured before unlinking, because m_next is cleared below.
				PlanStep caller = m_next.next();
				caller.setPrevious(this);
				Provider cachedChild = child.getCached(true, this);
				m_source.setNext(cachedChild);
				m_source = (Hideable) m_source.optimize();
				// Takes the child's input mode only when the cached provider resolves back to this
				// join.
				if (cachedChild.getActual() == this) {
					m_inputMode = cachedChild.getInputMode();
				}
				
				// Unlink the child and reattach its successor to this step.
				m_next.setNext(null);
				m_next.setPrevious(null);
				m_next.notifyRemoved();
				this.setNext(caller);
				child.setTopLevel();

				// Pick up the child's references.
				Iterator fancyChildren = child.references();
				while (fancyChildren.hasNext()) {
					CacheReference fancyChild = (CacheReference)fancyChildren.next();
					m_references.add(fancyChild);
				}				
			}
		}

		return this;
	}

	/**
	 * Both locals are created here, so any call that loads the sequence or the flag needs setup
	 * first.
	 */
	public void setup(CompilerCache cache)
	{
		super.setup(cache);
		m_sequenceVar = VarReference.create(InputSequence.CLASS, cache);
		m_flagVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
	}

	public final short getStackUsage()
	{
		// Fixed at two; push and next each leave two values: the sequence and the result of a call
		// on it.
		return 2;
	}

	public final short getStackNetUsage()
	{
		return 2;
	}

	public ByteCodeOutputStream joinPreamble(CompilerCache cache, ByteCodeOutputStream stream)
	{
		// Requests the virtual sequence root from the cache using the lexical form, index, input
		// mode and type. It stores the root and clears the flag, so joinRender installs the source
		// only once.
		assert m_flagVar != null : "m_flagVar is not initialized. This implies setup() has not been called.";
		initialize(stream, cache);
		stream.load(getCacheIndex(cache));
		stream.push(getLexicalForm());
		stream.push(getIndex(true));
		stream.push(getInputMode());
		stream.push(getType());
		stream.invoke(Cache.GET_VIRTUAL_SEQUENCE_ROOT);

		stream.store(getSequenceIndex(cache));
		stream.push(false);
		stream.store(m_flagVar);

		return stream;
	}

	public ByteCodeOutputStream joinRender(CompilerCache cache, ByteCodeOutputStream stream)
	{
		// Empty hook here, called before any code is emitted.
		initializeLocals(cache);
		
		stream.load(m_flagVar);
		// If the flag is already set, the code jumps straight to the common exit. Otherwise the
		// flag is set and the source installed. A zero install result pops a value and jumps to
		// the exit; a nonzero one caches the item.
		int uninitialized = stream.ifNotEqualToZero();
		stream.push(true);
		stream.store(m_flagVar);

		m_source.setup(cache);
		m_source.install(cache, stream);
		int backtrack = stream.ifNotEqualToZero();
		
		stream.pop();
		int cleanup = stream.jumpTo();
		stream.land(backtrack);

		cache(stream, cache);
		// The GOTO's target is emitted by the source's takeControl, looping back for the next
		// item.
		stream.write(ByteCode.GOTO);
		m_source.takeControl(stream);

		stream.land(cleanup);
		stream.land(uninitialized);
		
		// The common exit resets the source, marks the entry point and advances the sequence.
		m_source.reset(cache, stream);
		setEntryPoint(stream, cache);
		next(stream, cache);
		return stream;
	}

	public void joinCleanup(CompilerCache cache, ByteCodeOutputStream stream)
	{
		// A shallow join owns no sequence, so only the source is cleaned up.
		if (!m_isShallow) {
			super.joinCleanup(cache, stream);
			stream.load(m_sequenceVar);
			stream.invoke(InputSequence.END);
		}
		m_source.cleanUp(cache, stream);
	}

	public final Provider getActual()
	{
		return m_isShallow ? m_source : super.getActual();
	}

	public final int getType()
	{
		return m_source.getType();
	}

	public final Source getOrigin()
	{
		return this;
	}

	public void addOrigins(List<Source> list)
	{
		list.add(this);
	}

	public boolean isShallow()
	{
		return m_isShallow;
	}

	public MetaReferenceSet getIncluded()
	{
		return m_uncached ? m_root.getIncluded() : super.getIncluded();
	}

	public boolean isSingleBinding()
	{
		return m_source.isSingleBinding();
	}

	public final void reference(ByteCodeOutputStream stream, CompilerCache cache)
	{
		// A null sequence local means this join was pushed down, so the refinable source emits its
		// own reference instead.
		VarReference seqref = getSequenceIndex(cache);
		if (seqref == null) {
			assert m_uncached : "CacheJoin::reference(): Join was pushed down to DataSource.";
			assert m_source.isRefinable() : "CacheJoin::reference(): Source has to be an instance of Refinable";
			m_source.reference(stream, cache);
		} else {
			stream.load(seqref);
		}
	}

	public boolean wasRemoved()
	{
		return super.wasRemoved() || m_isShallow;
	}

	protected final Provider indirectImpl(
		XQueryExpression query,
		int initial,
		int position,
		boolean isCache)
	{
		// Indirect and direct navigation both pass straight through to the source.
		return m_source.indirect(query, initial, position, isCache);
	}

	protected final ChildReference directImpl(
		XQueryExpression query, 
		int axis, 
		int type, 
		MetaReferenceSet included, 
		int position)
	{
		return m_source.direct(query, axis, type, included, position);
	}

	protected void initializeLocals(CompilerCache cache)
	{
	}

	public boolean isCached()
	{
		return super.isCached() && !m_isShallow;
	}

	public final void markForPushJoin()
	{
		m_isMarkedForPushJoin = true;
	}
	
	public void subsume(PlanSteps planSteps)
	{
		// Callable only once. When the root found differs from the source, this join's references
		// are replaced by the root's; the root must then be a cache reference.
		assert m_planSteps == null;
		m_planSteps = planSteps;

		m_root = findRoot(planSteps);
		if (m_root != m_source) {
			if (m_references != null) {
				m_references.clear();
			} else {
				m_references = new ArrayList<>();
			}
			assert m_root instanceof CacheReference;
			Iterator c = ((CacheReference) m_root).references();
			while (c.hasNext()) {
				m_references.add((CacheReference) c.next());
			}
		}
	}

	public void buildShallowRoot(CompilerCache cache, ByteCodeOutputStream stream)
	{
		// Reference the source of this join (e.g., a load document).
		m_source.reference(stream, cache);

		if (m_planSteps != null) {
			// Wrap the source in a nested sequence, then aggregate every
			// refinable step of the same scope into it.
			stream.push(null);
			// AGGREGATE first takes the source and null. For each matching step, swap puts the
			// step's reference under the running nested sequence, so the nested sequence is always
			// the second argument.
			stream.invoke(NestedInputSequence.AGGREGATE);

			int scope = getScope();
			Iterator steps = m_planSteps.iterator();
			while (steps.hasNext()) {
				PlanStep step = (PlanStep) steps.next();
				if (scope == step.getScope() && isRefinable(step)) {
					((Refinable) step).reference(stream, cache);
					stream.swap();
					stream.invoke(NestedInputSequence.AGGREGATE);
				}
			}
		}
	}

	public final Refinable getRoot()
	{
		return m_source;
	}

	public final Refinable getActualRoot()
	{
		return m_root;
	}

	void setupDirect(CompilerCache cache)
	{
		// The direct variants act on the source and then on any subsumed steps, in the order
		// setup, render, cleanup.
		m_source.setup(cache);
		if (m_planSteps != null) {
			m_planSteps.setup(cache);
		}
	}

	void installDirect(CompilerCache cache, ByteCodeOutputStream stream)
	{
		m_source.install(cache, stream);
		if (m_planSteps != null) {
			m_planSteps.render(cache, stream);
		}
	}

	void cleanupDirect(CompilerCache cache, ByteCodeOutputStream stream)
	{
		m_source.cleanUp(cache, stream);
		if (m_planSteps != null) {
			m_planSteps.cleanup(cache, stream);
		}
	}

	void takeControlDirect(ByteCodeOutputStream stream)
	{
		// Control goes to the root, or to its cached step when the root is cached.
		PhysicalStep p = m_root;
		if (m_root.isCached()) {
			p = ((Cached) m_root).getCached(false, null);
		}
		p.takeControl(stream);
	}

	public void next(ByteCodeOutputStream stream, CompilerCache cache)
	{
		// Leaves the sequence and the result of NEXT on the stack. Debug builds also emit a report
		// of that result.
		stream.load(getSequenceIndex(cache));
		stream.dup();
		stream.invoke(InputSequence.NEXT);
		if (Debug.DEBUG) {
			Debug.render(cache, stream, stream.size(), Debug.REPORT_INT);
		}
	}

	public VarReference getSequenceIndex(CompilerCache cache)
	{
		return m_sequenceVar;
	}

	public final boolean wasPushed()
	{
		return m_uncached;
	}

	/**
	 * Recursively replaces each reference of caller by its cached step, then handles that
	 * reference's own references. Popping the stack handles them in reverse of iteration order.
	 */
	private final static void uncache(ExecutionPlan plan, CacheReference caller)
	{
		// Grab all cache references from the caller. Note: we are 
		// abusing a stack here but it is a trick to prevent a
		// ConcurrentModificationException on the iteration.
		Iterator cachedFwds = caller.references();
		Stack fwds = new Stack();
		while (cachedFwds.hasNext()) { 
			fwds.push(cachedFwds.next());
		}
		while (!fwds.isEmpty()) {
			CacheReference cacheReference = (CacheReference) fwds.pop();

			plan.replace(cacheReference, cacheReference.getCached(true, null));
			uncache(plan, cacheReference);
		}
	}	

	public final void removeCache(ExecutionPlan plan)
	{
		// References are uncached first, then the join itself is replaced in the plan by its
		// source.
		uncache(plan);
		plan.replace(this, m_source);
	}

	public final void uncache(ExecutionPlan plan)
	{
		// Grab all cache references from the caller. Note: we are 
		// abusing a stack here but it is a trick to prevent a
		// ConcurrentModificationException on the iteration.
		Iterator cachedFwds = references();
		Stack fwds = new Stack();
		while (cachedFwds.hasNext()) { 
			fwds.push((CacheReference) cachedFwds.next());
		}

		// Marked before the replacements; the source becomes its own actual provider.
		m_uncached = true;
		m_source.setActual(m_source);

		while (!fwds.isEmpty()) {
			CacheReference cacheReference = (CacheReference) fwds.pop();
			Refinable cacheRef = (Refinable) cacheReference.getCached(true, null);

			// Fix the parent of a child reference whose base is the
			// source of this shallow join.
			if (cacheRef.isChildReference() && m_isShallow) {
				if (((ChildReference) cacheRef).needsParent()) {
					if (cacheRef.getBase() == m_source) {
						((ChildReference) cacheRef).setParent(this);
					}
				}
			}

			plan.replace(cacheReference, cacheRef);
			uncache(plan, cacheReference);
		}
	}

	/**
	 * Acts on owner, whose source must be a LoadDocument. A cache reference over that document
	 * takes owner's references, with this join's sequence counter advanced by setReferences. It
	 * then replaces owner in the plan and becomes owner's source, and owner is marked pushed.
	 */
	public void cache(CacheJoin owner, ExecutionPlan plan)
	{
		LoadDocument source = (LoadDocument) owner.m_source;
		CacheReference cache =
			createCacheReference(
				source,
				source.getInputMode(),
				source.getType(),
				false,
				true);
		
		m_sequenceCount = cache.setReferences(owner.m_references, m_sequenceCount);
		plan.replace(owner, cache);
		owner.m_source = cache;
		owner.m_uncached = true;
	}

	public void convertToShallowHashJoin()
	{
		m_isShallow = true;
	}

	public final boolean isShared()
	{
		return m_isShared;
	}

	final Provider getPrimeHash()
	{
		// Valid only while the join algorithm is a hash algorithm.
		assert m_joinAlgorithm instanceof AbstractHash
			: "CacheJoin::getPrimeHash(): this method should only be called internal to the hash framework.";
		return ((AbstractHash)m_joinAlgorithm).getPrimeHash();
	}

	/**
	 * Adopts a reference handed over by hashOptimize and reparents its cached child reference to
	 * this join's source.
	 */
	protected void assume(CacheReference child)
	{
		m_references.add(child);
		((ChildReference) child.getCached(false, null)).setParent(m_source);
	}

	/**
	 * Returns the last non-logical refinable provider with this join's scope, or the source when
	 * none match.
	 */
	private Refinable findRoot(PlanSteps planSteps)
	{
		Refinable root = m_source;
		int scope = getScope();
		Iterator steps = planSteps.iterator();
		while (steps.hasNext()) {
			PlanStep step = (PlanStep) steps.next();
			if (step.getScope() == scope
				&& !step.isLogical()
				&& ((PhysicalStep) step).isProvider()
				&& ((Provider) step).isRefinable()) {
				root = (Refinable) step;
			}
		}

		return root;
	}

	/**
	 * Unlike findRoot, requires isPhysical rather than a non-logical step, and ignores scope.
	 */
	private static boolean isRefinable(PlanStep step)
	{
		return step.isPhysical()
			&& ((PhysicalStep) step).isProvider()
			&& ((Provider) step).isRefinable();
	}
}
