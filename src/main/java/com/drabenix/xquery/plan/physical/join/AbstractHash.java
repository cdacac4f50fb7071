package com.drabenix.xquery.plan.physical.join;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.CollectionStatistics;
import com.drabenix.xquery.framework.shared.IndexLock;
import com.drabenix.xquery.join.hash.DeepHashJoinTable;
import com.drabenix.xquery.join.hash.HashCursor;
import com.drabenix.xquery.join.hash.HashJoin;
import com.drabenix.xquery.join.hash.ShallowHashJoinFactory;
import com.drabenix.xquery.join.hash.ShallowHashJoinTable;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.Cached;

/**
 * Emits bytecode for a hash join. One side (m_toBeHashed) is mapped into a HashJoin table, and the
 * other (m_toBeMatched) is probed through a HashCursor. The local variables must be allocated by
 * allocateLocals() before initialize, map, match or openCursor are emitted.
 */
public abstract class AbstractHash implements JoinAlgorithm
{
	/*
	 * Lexical form, as a character sequence.
	 */
	private final CharSequence m_lexical;
	
	private final Provider m_toBeHashed;
	
	protected Provider m_toBeMatched;

	protected Compare m_comparison;

	private PhysicalStep m_firstStep;
	
	protected boolean m_isShallow;
	
	private VarReference m_hashJoinVar;
	
	private VarReference m_hashCursorVar;
	
	private VarReference m_matchCountVar;

	private VarReference m_globalHashLockVar;
	
	/*
	 * Variables keeping track of the necessary up-cast, by the <code>Compare</code>
	 * operator, for the two operands.
	 */
	private VarReference m_mapUpCastVar;

	private VarReference m_matchUpCastVar;
	
	private static final ClassInfo CLASS = new ClassInfo(AbstractHash.class);
	
	/**********************
	 * lookupGlobalHash() *
	 **********************/
	
	private static final MethodInfo LOOKUP_GLOBAL_HASH = new MethodInfo(CLASS,
		"lookupGlobalHash",
		new Class[] { DynamicContext.class, int.class, String.class },
		IndexLock.class);
	
	protected AbstractHash(final Provider toBeHashed, final Provider toBeMatched,
		final PhysicalStep firstStep, final Compare comparison,	final CharSequence lexical,
		final boolean isShallow) 
	{
		m_toBeHashed = toBeHashed;
		m_toBeMatched = toBeMatched;
		m_firstStep = firstStep;
		m_comparison = comparison;
		m_lexical = lexical;
		m_isShallow = isShallow;
	}
	
	/*---------------------------------------------------------------------*
	 * Lifecycle related methods.								    	   *
	 *---------------------------------------------------------------------*/
	
	/**
	 * Sets up all of the steps below both sides of the join.
	 */
	public void joinSetup(final CompilerCache code)
	{
		// m_toBeHashed may be null, for example when the table is reused from another node. In
		// that case only the matched side is set up.
		if (m_toBeHashed != null)
		{
			setupSteps(m_toBeHashed, code);
		}
				
		setupSteps(m_toBeMatched, code);
	}

	/**
	 * Looks up the <code>IndexLock</code> of a global hash join for the
	 * given queriable.
	 * @param context
	 * @param queryableID
	 * @param lexical
	 * @return The <code>IndexLock</code> found in the index registry.
	 * @throws TLException
	 */
	public static IndexLock lookupGlobalHash(final DynamicContext context,
		final int queryableID, final String lexical)
		throws TLException
	{
		// This is called from generated code, through LOOKUP_GLOBAL_HASH, with the arguments
		// pushed in initialize(). Its signature must stay in step with that MethodInfo.
		final Queriable queriable = context.getQueriable(queryableID);
		
		final ShallowHashJoinFactory factory = ShallowHashJoinFactory.getInstance();
		
		final CollectionStatistics statistics =
			(CollectionStatistics) queriable.discover(XQueryFeatures.COLLECTION_STATISTICS);
		
		return context.getIndexRegistry().lookup(statistics, lexical, factory);
	}
	
	/**
	 * Maps given sequence into the <code>HashJoin</code>.
	 */
	protected void map(final ByteCodeOutputStream code, final CompilerCache cache)
	{
		// The scan sequence is pushed before the steps are installed, so it sits beneath the
		// installed steps' result on the operand stack.
		pushScanSequence(cache, code);
		
		installSteps(m_toBeHashed, cache, code);
		
		int jumpLand = -1;
		
		final boolean isValueComparison = !m_comparison.isGeneral();

		// A non-singleton side leaves an int flag on top of the value. IFEQ skips to jumpLand when
		// the flag is zero, which means no item. GET_TYPED_VALUE then turns the item into the
		// typed value to hash.
		if (!m_toBeHashed.isSingleton())
		{
			code.write(ByteCode.IFEQ);

			jumpLand = code.leap();

			code.invoke(XMLTypes.GET_TYPED_VALUE);
		}

		if (m_mapUpCastVar == null)
		{
			m_mapUpCastVar = new VarReference(XMLTypes.TYPED_VALUE);
		}

		m_comparison.typeCheck(cache, code, m_toBeHashed, m_mapUpCastVar);

		// After this load the stack is scan, value, join. DUP_X2 and POP reorder it to join, scan,
		// value, the argument order that HashJoin.MAP expects.
		code.load(m_hashJoinVar);

		code.write(ByteCode.DUP_X2);
		
		code.write(ByteCode.POP);
		
		code.invoke(HashJoin.MAP);
		
		if (!m_toBeHashed.isSingleton())
		{
			// Value comparisons and exactly-one sides map a single item. A null and its duplicate
			// stand in for the two words that POP2 discards at jumpLand. General comparisons
			// instead jump back and let the provider keep iterating.
			if (isValueComparison || m_toBeHashed.isExactlyOne())
			{
				code.push((Object) null);

				code.write(ByteCode.DUP);
			}
			else
			{
				// Let the provider take control of the scan sequence.
				pushScanSequence(cache, code);

				code.write(ByteCode.GOTO);

				m_toBeHashed.takeControl(code);
			}

			// Both the skip path and the fall-through path reach this point with two stack words,
			// and POP2 clears them.
			code.land(jumpLand);

			code.write(ByteCode.POP2);
		}

		// The hashed side is reset so it can be scanned again on the next evaluation.
		m_toBeHashed.reset(cache, code);
	}

	/**
	 * Invokes Match() on the <code>HashJoinTable</code>, passing the result
	 * of having reset its associated <code>HashCursor</code>.
	 */
	protected void match(final ByteCodeOutputStream code, final CompilerCache cache)
	{
		// Reset the aggregator.
		code.push(0);

		code.store(m_matchCountVar);

		code.load(m_hashCursorVar);

		code.invoke(HashCursor.RESET);

		installSteps(m_toBeMatched, cache, code);

		int jumpLand = -1;

		final boolean isValueComparison = !m_comparison.isGeneral();

		if (!m_toBeMatched.isSingleton())
		{
			code.write(ByteCode.IFEQ);

			jumpLand = code.leap();
			
			// Extract the typed value, for a fair comparison.
			code.invoke(XMLTypes.GET_TYPED_VALUE);
		}

		if (m_matchUpCastVar == null)
		{
			m_matchUpCastVar = new VarReference(XMLTypes.TYPED_VALUE);
		}

		m_comparison.typeCheck(cache, code, m_toBeMatched, m_matchUpCastVar);

		// The two SWAPs turn value into join, cursor, value, which is the argument order of
		// HashJoin.MATCH. Its int result is added into m_matchCountVar.
		code.load(m_hashJoinVar);

		code.write(ByteCode.SWAP);

		code.load(m_hashCursorVar);

		code.write(ByteCode.SWAP);

		code.invoke(HashJoin.MATCH);
		
		code.load(m_matchCountVar);

		code.write(ByteCode.IADD);

		code.store(m_matchCountVar);

		if (!m_toBeMatched.isSingleton())
		{
			// This has the same shape as in map(), but only one word is left at jumpLand, so a
			// single null and a single POP are enough.
			if (isValueComparison || m_toBeMatched.isExactlyOne())
			{
				code.push((Object) null);
			}
			else
			{	
				// Consume the Provider.
				code.write(ByteCode.GOTO);

				m_toBeMatched.takeControl(code);
			}

			code.land(jumpLand);

			code.write(ByteCode.POP);
		}

		m_toBeMatched.reset(cache, code);
	}

	/**
	 * <code>initialize()</code> without another node's <code>HashJoin</code>.
	 */
	protected void initialize(final ByteCodeOutputStream code,
		final CompilerCache cache, final boolean isPersistent)
	{
		initialize(code, cache, null, isPersistent);
	}
	
	/**
	 * Pushes the <code>HashJoin</code> instance and calls its INITIALIZE
	 * method.
	 */
	protected void initialize(final ByteCodeOutputStream code,
		final CompilerCache cache, final JoinAlgorithm otherNode,
		final boolean isPersistent)
	{
		// When another node is given, its HashJoin is reused, and no table is created or looked up
		// here.
		if (otherNode != null)
		{
			// Piggy-back on the given node's HashJoin instance!
			otherNode.pushHashJoin(code);
		}
		else
		{
			final ClassInfo clazz;
			final MethodInfo constructor;

			if (m_isShallow)
			{
				clazz = ShallowHashJoinTable.CLASS;
				constructor = ShallowHashJoinTable.CONSTRUCTOR;
			}
			else
			{
				clazz = DeepHashJoinTable.CLASS;
				constructor = DeepHashJoinTable.CONSTRUCTOR;
			}

			// A persistent join fetches a shared table through the index registry. The IndexLock
			// is duplicated and kept in a local, presumably so it can be released later, before
			// its structure is cast to HashJoin.
			if (isPersistent)
			{
				// Fetch the global HashJoin through its IndexLock.
				code.load(XQueryClassInstance.DYNAMIC_INDEX);
				
				// Fetch the queriableID for the given collection.
				code.push(getPrimeHash().getQueriableIndex());
				
				code.push(getIdentity());

				code.invoke(LOOKUP_GLOBAL_HASH);

				code.write(ByteCode.DUP);

				code.store(getGlobalHashLockIndex(cache));

				code.invoke(IndexLock.GET_INDEX_STRUCTURE);

				code.checkCast(HashJoin.CLASS);
			}
			else
			{
				// Create a new HashJoin instance.
				code.newObject(clazz);

				code.write(ByteCode.DUP);

				// The deep table's constructor takes the dynamic context, while the shallow one
				// takes no arguments.
				if (m_isShallow)
				{
					code.invoke(constructor);
				}
				else
				{
					code.load(XQueryClassInstance.DYNAMIC_INDEX);

					code.invoke(constructor);
				}
			}
		}
		
		// Finish off the HashJoin initialization.
		code.write(ByteCode.DUP);

		// Indicate whether this HashJoin is meant to be shared or not.
		code.push(isShared());
		
		code.push(getIdentity());

		code.push(getPrimeHash() != null ? getPrimeHash().getLexicalForm() : null);
		
		code.push(m_toBeMatched.getLexicalForm());

		code.load(XQueryClassInstance.DYNAMIC_INDEX);
		
		code.invoke(HashJoin.INITIALIZE);
		
		// The cursor starts as null; openCursor() replaces it.
		code.push((HashCursor) null);
		
		code.store(m_hashCursorVar);

		// The match count starts at zero, so every path that reads it finds an int.
		code.push(0);

		code.store(m_matchCountVar);
		
		code.store(m_hashJoinVar);
	}
	
	/**
	 * Marks the <code>HashJoin</code> with the current <code>HashCursor</code>.
	 */
	protected void target(final ByteCodeOutputStream code, final CompilerCache cache)
	{
		code.load(m_hashJoinVar);
		
		code.load(m_hashCursorVar);
		
		code.invoke(HashJoin.MARK);
	}
	
	/**
	 * Pushes the <code>HashJoin</code> instance out. This method is used
	 * to hand over the <code>HashJoin</code> instance to other nodes in
	 * the plan, which might want to share its hash.
	 */
	public void pushHashJoin(final ByteCodeOutputStream code)
	{
		code.load(m_hashJoinVar);
	}
	
	/**
	 * Closes the <code>HashJoin</code>.
	 */
	public void joinCleanup(final CompilerCache cache, final ByteCodeOutputStream code)
	{
		code.load(m_hashJoinVar);
		
		code.invoke(HashJoin.CLOSE);
	}
	
	/*---------------------------------------------------------------------------*
	 * Private/Protected convenience methods.					 				 *
	 *---------------------------------------------------------------------------*/
	
	/**
	 * Walks the given sub-tree, installing every operator found on the way.
	 */
	private void installSteps(final Provider base, final CompilerCache cache,
		final ByteCodeOutputStream code)
	{
		PlanStep currentStep;
		Provider finalStep;
		
		/*
		 * We are bound to hash one side of the comparison, run its steps through the
		 * plan, and keep on doing so until we reach the final step, so those values
		 * are readily available
		 */
		final Provider left, right;

		// Only the hashed or matched sub-path is installed. If base is the comparison's left side,
		// the walk runs from m_firstStep to the left operand. Otherwise it runs from just after
		// the left operand to the right operand.
		left = m_comparison.getLeftHandSide();
		right = m_comparison.getRightHandSide();

		Provider baseLeft = left;

		Provider baseRight = right;

		// Cached operands that validation removed from the plan are replaced by their cache
		// provider, so the identity checks below compare against steps that are really in the
		// chain.
		if (baseLeft.isCached() && !baseLeft.isIncludedInPlan())
		{
			baseLeft = ((Cached) baseLeft).getCached(false, null);
		}

		if (baseRight.isCached() && !baseRight.isIncludedInPlan())
		{
			baseRight = ((Cached) baseRight).getCached(false, null);
		}

		// Start somewhere in the path, and indicate where to end.
		if (baseLeft.getActual() == base.getActual())
		{
			// If validation has replaced operator implementation(s), make
			// sure to account for it (e.g., caching, where the PlanStep
			// is now the SelfCache)
			if (m_firstStep.isProvider() && !m_firstStep.isIncludedInPlan()
				&& ((Provider) m_firstStep).isCached())
			{
				currentStep = ((Cached) m_firstStep).getCached(false, null);
			}
			else
			{
				currentStep = m_firstStep;
			}
			
			finalStep = baseLeft.getActual();
		}
		else
		{
			currentStep = (PhysicalStep) baseLeft.next();

			finalStep = baseRight.getActual();
		}
		
		// This loop relies on finalStep being reachable through next() from the starting step. If
		// it is not, it runs off the chain. Logical steps are skipped but still walked through.
		while (true)
		{
			if (!currentStep.isLogical())
			{
				final PhysicalStep physicalStep = (PhysicalStep) currentStep;
				
				physicalStep.setup(cache);

				physicalStep.install(cache, code);
			}
			
			if (currentStep == finalStep)
			{
				break;
			}
			
			currentStep = currentStep.next();
		}
	}

	/**
	 * Walks the given sub-tree setting up every operator found on the way.
	 */
	private void setupSteps(final Provider base, final CompilerCache cache)
	{
		PlanStep currentStep;
		Provider finalStep;
		
		/*
		 * We are bound to hash one side of the comparison, run its steps through the plan,
		 * and keep on doing so until we reach the final step, so those values are
		 * readily available.
		 */
		final Provider left, right;
		
		left = m_comparison.getLeftHandSide();
		right = m_comparison.getRightHandSide();
		
		Provider baseLeft = left;
		Provider baseRight = right;
		
		if (baseLeft.isCached() && !baseLeft.isIncludedInPlan())
		{
			baseLeft = ((Cached) baseLeft).getCached(false, null);
		}
		if (baseRight.isCached() && !baseRight.isIncludedInPlan())
		{
			baseRight = ((Cached) baseRight).getCached(false, null);
		}

		// Start somewhere in the path, and indicate where to end.
		if (baseLeft.getActual() == base.getActual())
		{
			// If validation has replaced operator implementation(s), make sure
			// to account for it (e.g., caching, where the PlanStep is now the
			// SelfCache)
			if (m_firstStep.isProvider() && !m_firstStep.isIncludedInPlan()
				&& ((Provider) m_firstStep).isCached())
			{
				currentStep = ((Cached) m_firstStep).getCached(false, null);
			}
			else
			{
				currentStep = m_firstStep;
			}
			finalStep = baseLeft.getActual();
		}
		else
		{
			currentStep = (PhysicalStep) baseLeft.next();
			finalStep = baseRight.getActual();
		}
		
		while (true)
		{
			if (!currentStep.isLogical())
			{
				final PhysicalStep physicalStep = (PhysicalStep) currentStep;
				physicalStep.setup(cache);
			}
			
			if (currentStep == finalStep)
				break;
			
			currentStep = currentStep.next();
		}
	}
	
	/**
	 * Pushes the scan sequence from the scanning <code>Provider</code>.
	 * @param cache
	 * @param code
	 */
	protected abstract void pushScanSequence(final CompilerCache cache,
		final ByteCodeOutputStream code);
	
	/**
	 * Fetches the <code>Hash</code> identity, only used if <code>isShared()</code>
	 * is set to <code>true</code>.
	 */
	protected CharArrayReference getIdentity()
	{
		// A null identity is pushed into INITIALIZE and the global lookup when a subclass does not
		// override this. Shared and persistent subclasses are expected to supply one.
		return null;
	}
	
	/**
	 * States whether the <code>Hash</code> should be shared.
	 */
	protected boolean isShared() 
	{
		return false;
	}
	
	/**
	 * Returns the <code>Provider</code> associated with this <code>Hash</code>.
	 * @return The scanning <code>Provider</code>.
	 */
	protected Provider getPrimeHash() 
	{
		return m_toBeHashed;
	}
	
	/**
	 * Utility method to obtain, or lazily create, the variable that remembers
	 * the global hash lock.
	 */
	protected final VarReference getGlobalHashLockIndex(final CompilerCache code)
	{
		if (m_globalHashLockVar == null)
		{
			m_globalHashLockVar = VarReference.create(IndexLock.CLASS, code);
		}
		
		return m_globalHashLockVar;
	}
	
	/**
	 * Utility method to push the local variable keeping track of the
	 * current match count.
	 */
	protected final void pushMatchCount(final ByteCodeOutputStream code)
	{
		code.load(m_matchCountVar);
	}

	/*---------------------------------------------------------------------*
	 * Profiling related methods.							   			   *
	 *---------------------------------------------------------------------*/

	/**
	 * Requests a <code>HashJoin</code> instance enabling profiling.
	 * @param cache
	 * @param code
	 */
	protected final void enableProfiling(final CompilerCache cache,
		final ByteCodeOutputStream code)
	{
		code.load(m_hashJoinVar);
		
		code.load(XQueryClassInstance.DYNAMIC_INDEX);

		// PROFILE may return a different HashJoin instance, so the result is written back into
		// m_hashJoinVar.
		code.invoke(HashJoin.PROFILE);
		
		code.store(m_hashJoinVar);
	}
	
	/**
	 * Opens a <code>HashCursor</code> on the <code>HashJoin</code>.
	 * @param cache
	 * @param code
	 */
	protected void openCursor(final CompilerCache cache, final ByteCodeOutputStream code)
	{
		code.load(m_hashJoinVar);
		
		// The cursor is told whether the comparison is a value comparison, that is, not general.
		code.push(!m_comparison.isGeneral());
		
		code.push(m_lexical);
		
		pushScanSequence(cache, code);

		code.invoke(HashJoin.OPEN_CURSOR);
		
		code.store(m_hashCursorVar);
	}
	
	/**
	 * Invokes the <code>HashJoinTable</code>'s <code>beginMapping()</code>
	 * method.
	 */
	protected void beginMapping(final CompilerCache cache, final ByteCodeOutputStream code)
	{
		code.load(m_hashJoinVar);
		
		code.invoke(HashJoin.BEGIN_MAPPING);
	}
	
	/**
	 * Invokes the <code>HashJoinTable</code>'s <code>endMapping()</code>
	 * method.
	 */
	protected void endMapping(final CompilerCache cache, final ByteCodeOutputStream code)
	{
		code.load(m_hashJoinVar);
		
		code.invoke(HashJoin.END_MAPPING);
	}
	
	/**
	 * Allocates the local variables used to drive the hash joins,	the <code>HashCursor</code>
	 * instance used to test against the hash join, the matches count aggregator, and the
	 * hash table under access.
	 */
	protected void allocateLocals(final CompilerCache cache)
	{
		m_hashJoinVar = VarReference.create(HashJoin.CLASS, cache);
		
		m_hashCursorVar = VarReference.create(HashCursor.CLASS, cache);
		
		m_matchCountVar = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
	}
	
	protected final void pushHashJoin(final CompilerCache cache, final ByteCodeOutputStream code)
	{
		code.load(m_hashJoinVar);
	}
	
	protected final void pushHashCursor(final CompilerCache cache, final ByteCodeOutputStream code)
	{
		code.load(m_hashCursorVar);
	}
}
