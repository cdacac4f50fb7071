package com.drabenix.xquery.plan.physical.join;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.shared.IndexLock;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.join.hash.DeepHashJoinCursor;
import com.drabenix.xquery.join.hash.HashJoin;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.test.XQueryTestOptions;

/**
 * Emits the bytecode for a hash join driven by a for clause, either standalone over m_cacheJoin or
 * shared through m_shared; m_shared being null selects the standalone path in every render,
 * preamble and cleanup method.
 */
public class ForHashAlgorithm extends AbstractHash
{
	private CacheJoin			m_cacheJoin;
	private CacheJoin			m_shared;

	private final HashOptions	m_hashOptions;

	private VarReference		m_flagVar;

	private static final ClassInfo CLASS = new ClassInfo(ForHashAlgorithm.class);

	private static final MethodInfo RELEASE_GLOBAL_CONSTRUCT =
		new MethodInfo(
			CLASS,
			"releaseGlobalConstruct",
			new Class[] { DynamicContext.class, HashJoin.class },
			void.class);

	private static final MethodInfo NEXT_IN_PRIME_SEQUENCE =
		new MethodInfo(
			CLASS,
			"nextInPrimeSequence",
			new Class[] { InputSequence.class, int.class },
			boolean.class);

	/**
	 * 	Construct an instance for a non-shared hash join.
	 */
	public ForHashAlgorithm(
		CacheJoin		myCache,
		Provider		myBasisPlan,
		Provider		myScanPlan,
		PhysicalStep	myMatchPlan,
		CharSequence	myJoinLexicalForm,
		Compare			myMatchType,
		HashOptions		myHashOptions)
	{
		// With an identifier set, the basis plan must be a CacheReference and the join hashes over
		// its cached provider instead of the plan itself.
		this(
			myCache,
			null,
			(myHashOptions.getIdentifier() == null)?
				myBasisPlan:
				((CacheReference) myBasisPlan).getCached(true, null),
			myScanPlan,
			myMatchPlan,
			myJoinLexicalForm,
			myMatchType,
			myHashOptions);
	}

	/**
	 * 	Construct an instance for a shared hash join.
	 */
	public ForHashAlgorithm(
		CacheProvider	myCache,
		CacheProvider	mySharedCache,
		Provider		myScanPlan,
		PhysicalStep	myMatchPlan,
		CharSequence	myJoinLexicalForm,
		Compare			myMatchType,
		HashOptions		myHashOptions)
	{
		// A shared join has no basis plan of its own; both caches must really be CacheJoin
		// instances or the casts fail.
		this(
			(CacheJoin) myCache,
			(CacheJoin) mySharedCache,
			null,
			myScanPlan,
			myMatchPlan,
			myJoinLexicalForm,
			myMatchType,
			myHashOptions);
	}

	/**
	 * 	private common constructor.
	 */
	private ForHashAlgorithm(
		CacheJoin		myCache,
		CacheJoin		mySharedCache,
		Provider		myBasisPlan,
		Provider		myScanPlan,
		PhysicalStep	myMatchPlan,
		CharSequence	myJoinLexicalForm,
		Compare			myMatchType,
		HashOptions		myHashOptions)
	{
		super(
			myBasisPlan,
			myScanPlan,
			myMatchPlan,
			myMatchType,
			myJoinLexicalForm,
			myHashOptions.isShallow());
		m_cacheJoin = myCache;
		m_shared = mySharedCache;
		m_hashOptions = myHashOptions;

		/*
		 * 	Process the shallow options.
		 */
		if (m_isShallow)
		{
			// Both caches are converted so the shared and active joins agree on the shallow
			// layout.
			m_cacheJoin.convertToShallowHashJoin();
			if (m_shared != null)
				m_shared.convertToShallowHashJoin();
		}
	}

	/**
	 * 	Install the hash join implementation logic
	 * 	in the generated class.
	 */
	public ByteCodeOutputStream joinRender(
		CompilerCache			myCache,
		ByteCodeOutputStream	myOutput)
	{
		// Locals come first because both render paths and the hash helpers address them.
		allocateLocals(myCache);
		if (m_shared != null)
			renderShared(myCache, myOutput);
		else
			renderStandalone(myCache, myOutput);
		return myOutput;
	}

	/**
	 * 	JoinAlgorithm support for installation of the
	 * 	join preamble code.
	 */
	public ByteCodeOutputStream joinPreamble(
		CompilerCache			myCache,
		ByteCodeOutputStream	myOutput)
	{
		if (m_shared != null)
			preambleShared(myCache, myOutput);
		else
			preambleStandalone(myCache, myOutput);
		return myOutput;
	}

	/**
	 * 	Override the <code>AbstractHash</code> cleanup method;
	 * 	global hash joins release their global construct, and
	 * 	the cache join is cleaned up.
	 */
	public void joinCleanup(
		CompilerCache			myCache,
		ByteCodeOutputStream	myOutput)
	{
		// Shared joins clean up only the shared cache; the global construct and base cleanup
		// belong to the standalone path.
		if (m_shared == null)
		{
			// Global joins hand their hash join back to the index registry instead of running the
			// base cleanup.
			if (m_hashOptions.isGlobal())
			{
				myOutput.load(XQueryClassInstance.DYNAMIC_INDEX);
				pushHashJoin(myOutput);
				myOutput.checkCast(HashJoin.CLASS);
				myOutput.invoke(RELEASE_GLOBAL_CONSTRUCT);
			}
			else
				super.joinCleanup(myCache, myOutput);
			m_cacheJoin.cleanupDirect(myCache, myOutput);
		}
		else
			m_shared.cleanupDirect(myCache, myOutput);
	}

	/**
	 * 	Return the prime hash plan.  For shared joins,
	 * 	this is the parent (ancestor) hash plan, otherwise,
	 * 	it is the hash plan governing the active hash join.
	 *
	 *	@return <code>Provider</code> for prime hash sequence.
	 */
	protected Provider getPrimeHash()
	{
		// Shared joins take the prime hash from the ancestor cache join rather than the base
		// class.
		return m_shared != null?
			m_cacheJoin.getPrimeHash():
			super.getPrimeHash();
	}

	/**
	 * 	Utility for release the global construct associated with
	 * 	a for hash join.
	 */
	static public void releaseGlobalConstruct(
		DynamicContext	myDynamicContext,
		HashJoin		myHashJoin)
	{
		myDynamicContext.getIndexRegistry().release(myHashJoin);
	}

	/**
	 * 	Advance the prime sequence only when there are matches.
	 */
	public static boolean
	nextInPrimeSequence(
		InputSequence	mySequence,
		int				myMatchCount)
		throws
			TLException
	{
		// Zero matches returns false without advancing, so the sequence never moves past a row
		// that found nothing.
		return myMatchCount > 0 && mySequence.next();
	}

	/**
	 * 	Emit the preamble code for a standalone (non-shared)
	 * 	hash join.
	 */
	private void preambleStandalone(
		CompilerCache			myCache,
		ByteCodeOutputStream	myOutput)
	{
		// m_flagVar is created in renderStandalone, so render must run before the preamble.
		assert m_flagVar != null :
			"ForHashAlgorithm::preambleStandalone(): m_flagVar is not initialized.";

		initialize(
			myOutput,
			myCache,
			m_hashOptions.isGlobal());
		setupBasisCache(m_cacheJoin, myCache, myOutput);

		// Profiling is enabled only when the test option parses as true; an absent or unparsable
		// value leaves it off.
		Boolean prof = XSDBoolean.parse(
			StaticContext.getInstance().getOption(XQueryTestOptions.HASH_PROFILING), false);
		if (prof!=null && prof.booleanValue())
			enableProfiling(myCache, myOutput);

		// Stores the value left on the stack by setupBasisCache, either the virtual sequence root
		// or the shallow root.
		myOutput.store(m_cacheJoin.getSequenceIndex(myCache));

		// The flag starts false each run so the first pass builds the cache.
		myOutput.push(false);	//	. . . instantiation flag
		myOutput.store(m_flagVar);
	}

	/**
	 * 	Emit the join implementation logic into the binary
	 * 	image.
	 */
	private void renderStandalone(
		CompilerCache			myCache,
		ByteCodeOutputStream	myOutput)
	{
		boolean isGlobal = m_hashOptions.isGlobal();
		// The flag is created here and read by both preambles, which fixes the
		// render-before-preamble order.
		m_flagVar = VarReference.create(
			ClassInfo.PRIMITIVE_BOOLEAN, myCache);

		// Once the flag is set the cache is built and control jumps straight to enumeration at
		// entry.
		myOutput.load(m_flagVar);
		myOutput.write(ByteCode.IFNE);
		int entry = myOutput.leap();
	
		beginMapping(myCache, myOutput);

		/*
		 *	For non-global hash runs, set the instantiation
		 *	flag now, then install the cached first operand.
		 */
		if (!isGlobal)
			myOutput.increment(m_flagVar, 1);
		m_cacheJoin.setupDirect(myCache);
		m_cacheJoin.installDirect(myCache, myOutput);

		/*
		 * 	If this is a global hash join, install
		 * 	the cache only once per query instance.
		 */
		int sessionLatch = -1;
		// Global joins raise the flag only on the first pass and then try the global lock; if the
		// lock is not taken, pop2 discards the installed operand and the build is skipped.
		if (isGlobal)
		{
			myOutput.load(m_flagVar);
			myOutput.write(ByteCode.IFNE);
			int notFirst = myOutput.leap();
			myOutput.increment(m_flagVar, 1);

				/*
				 * 	Synchronise on the global hash lock;
				 * 	if it is not acquired, skip the caching.
				 */
			myOutput.load(getGlobalHashLockIndex(myCache));
			myOutput.invoke(IndexLock.LOCK);
			myOutput.write(ByteCode.IFNE);
			int locked = myOutput.leap();
			myOutput.write(ByteCode.POP2);
			myOutput.write(ByteCode.GOTO);	//	goto, unlatched path
			sessionLatch = myOutput.leap();
			myOutput.land(locked);
			myOutput.land(notFirst);
		}

		// A zero on the stack skips caching and goes to noEntry, which pops the remaining value.
		myOutput.write(ByteCode.IFEQ);
		int noEntry = myOutput.leap();

			/*
			 * 	Cache the first operand.  For deep hash
			 * 	joins, the cache is instantiated here.
			 */
		if (!m_isShallow)
			m_cacheJoin.cache(myOutput, myCache);
		else
			myOutput.write(ByteCode.POP);
		map(myOutput, myCache);
		// After mapping, control passes to the cache join's own code, which is why noEntry starts
		// a separate path.
		myOutput.write(ByteCode.GOTO);
		m_cacheJoin.takeControlDirect(myOutput);

		myOutput.land(noEntry);
		myOutput.write(ByteCode.POP);
		
		/*
		 * 	Release the global hash lock.
		 */
		if (isGlobal)
		{
			// The flag is raised again after the build, then the lock is released; the unlatched
			// path lands after the unlock, so it never releases a lock it does not hold.
			myOutput.increment(m_flagVar, 1);

			myOutput.load(getGlobalHashLockIndex(myCache));
			myOutput.push(true);
			myOutput.invoke(IndexLock.UNLOCK);

			myOutput.land(sessionLatch);
		}

			/*
			 * 	Setup the end mapping code unit.
			 */
		endMapping(myCache, myOutput);
			/*
			 * 	If this is a shallow hash, open
			 * 	the cursor for accessing the cached
			 * 	rows.  The cursor for deep hashes
			 * 	is opened as part of the cache setup
			 * 	logic.
			 */
		if (m_isShallow)
			openCursor(myCache, myOutput);
		// All later passes start here and re-enter enumeration without rebuilding the cache.
		myOutput.land(entry);

		/*
		 * 	Prime the cache for hash enumeration,
		 * 	and setup the enumeration iterator.
		 */
		m_cacheJoin.reset(myCache, myOutput);
		match(myOutput, myCache);
		target(myOutput, myCache);
		m_cacheJoin.setEntryPoint(myOutput, myCache);
		m_cacheJoin.reference(myOutput, myCache);
		// The sequence is duplicated so one copy stays for the caller after nextInPrimeSequence
		// consumes the other.
		myOutput.write(ByteCode.DUP);
		pushMatchCount(myOutput);
		myOutput.invoke(NEXT_IN_PRIME_SEQUENCE);
	}

	/**
	 * 	Emit the preamble code for a shared hash join 
	 * 	signature.
	 */
	private void preambleShared(
		CompilerCache			myCache,
		ByteCodeOutputStream	myOutput)
	{
		initialize(
			myOutput,
			myCache,
			m_cacheJoin,
			m_hashOptions.isGlobal());
		setupBasisCache(m_shared, myCache, myOutput);

		myOutput.store(m_shared.getSequenceIndex(myCache));
		myOutput.push(false);	//	. . . instantiation flag
		myOutput.store(m_flagVar);
	}

	/**
	 * 	Install the join implementation code in
	 * 	the binary image for a shared hash join.
	 */
	private void renderShared(
		CompilerCache			myCache,
		ByteCodeOutputStream	myOutput)
	{
		assert m_shared != null :
			"ForHashAlgorithm::renderShared(): no shared hash.";
		m_flagVar = VarReference.create(
			ClassInfo.PRIMITIVE_BOOLEAN, myCache);

		// The shared cache is installed only on the first pass; pop2 drops the installed operand
		// the shared path does not use.
		myOutput.load(m_flagVar);
		myOutput.write(ByteCode.IFNE);
		int entry = myOutput.leap();
	
			/*
			 * 	Setup and cache the first operand.
			 */
		myOutput.increment(m_flagVar, 1);
		m_shared.setupDirect(myCache);
		m_shared.installDirect(myCache, myOutput);
		myOutput.write(ByteCode.POP2);

			/*
			 * 	Open the cursor for a shallow hash join.
			 */
		if (m_isShallow)
			openCursor(myCache, myOutput);

		myOutput.land(entry);
		m_shared.reset(myCache, myOutput);
		match(myOutput, myCache);
		target(myOutput, myCache);
		m_shared.setEntryPoint(myOutput, myCache);

		/*
		 * 	Prime the cache for hash enumeration,
		 * 	and setup the enumeration iterator.
		 */
		m_shared.reference(myOutput, myCache);
		// As in the standalone path, the dup keeps the sequence on the stack past the advance
		// check.
		myOutput.write(ByteCode.DUP);
		pushMatchCount(myOutput);
		myOutput.invoke(NEXT_IN_PRIME_SEQUENCE);
	}

	/**
	 * 	Push the virtual sequence backing the join
	 * 	scan operand root.
	 *
	 *	@param myCache	the compiler cache.
	 *	@param myOutput	the code output.
	 */
	protected void pushScanSequence(
		CompilerCache			myCache,
		ByteCodeOutputStream	myOutput)
	{
		// The scan root comes from the shared cache when one exists.
		if (m_shared != null)
			m_shared.getActualRoot().reference(myOutput, myCache);
		else
			m_cacheJoin.getActualRoot().reference(myOutput, myCache);
	}

	protected CharArrayReference getIdentity()
	{
	    return m_hashOptions.getIdentifier();
	}

	/**
	 * 	Emit code for instantiating the deep cursor and
	 * 	root for navigating the hash join cache.
	 */
	private void setupBasisCache(
		CacheJoin				mySource,
		CompilerCache			myCache,
		ByteCodeOutputStream	myOutput)
	{
		/*
		 *	Store the hash join in the cache index.
		 */
		VarReference cacheIndex = m_cacheJoin.getCacheIndex(myCache);
		// Every later load of cacheIndex relies on the hash join being stored here first.
		pushHashJoin(myCache, myOutput);
		myOutput.store(cacheIndex);	// . . . buffer index

		// Deep joins build a reentrant virtual sequence root through the deep cursor's cache
		// descriptor; shallow joins ask the source cache to build the root. Either way one root is
		// left on the stack.
		if (!m_isShallow)
		{
				/*
				 *	Open cursor on the root cache, and
				 *	instantiate the cache root for
				 *	access of the deep hash join
				 *	rows.
				 */
			openCursor(myCache, myOutput);
			myOutput.load(cacheIndex);
			myOutput.push(m_cacheJoin.getLexicalForm());
			myOutput.push(m_cacheJoin.getIndex(true));
			pushHashCursor(myCache, myOutput);
			myOutput.checkCast(DeepHashJoinCursor.CLASS);
			myOutput.invoke(DeepHashJoinCursor.GET_CACHE_DESCRIPTOR);
			myOutput.push(m_cacheJoin.getInputMode());
			myOutput.push(m_cacheJoin.getType());
			myOutput.invoke(Cache.GET_VIRTUAL_SEQUENCE_ROOT_REENTRANT);
		}
		else
			mySource.buildShallowRoot(myCache, myOutput);
	}

	/**
	 * Delegates to m_cacheJoin even when m_shared is set.
	 */
	protected boolean isShared()
	{
		return m_cacheJoin.isShared();
	}
}
