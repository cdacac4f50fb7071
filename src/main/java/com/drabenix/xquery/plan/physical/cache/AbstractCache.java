/*
 * Caches the output of a root provider so that several consumers can each read it as their own
 * output sequence, and generates the bytecode that fills a runtime Cache. At plan time, indirect,
 * direct and reference produce CacheReference objects. Each one either reuses the index of a
 * matching prime reference found by checkExisting or takes a new index from m_sequenceCount, and
 * is kept in m_references or m_rootReferences. At code generation, render registers this cache as
 * an initializer so initialize stores a new Cache in the variable from getCacheIndex. cache then
 * either shadows the root or opens an entry, renders every live reference through
 * initializeReference (with restrict emitting the Restrict tests) and ends the entry. Join hooks
 * go through m_joinAlgorithm, which is this cache unless replaced.
 */
package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.util.BitVector;
import com.drabenix.util.IntStack;
import com.drabenix.util.NullIterator;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.cache.CacheSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.ConcreteCounter;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.join.JoinAlgorithm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractCache extends AbstractProvider implements CacheProvider, JoinAlgorithm
{
  
  /**
   * Provider whose output is cached; the constructor asserts it is not null, and getCached,
   * getProvider and the rootIndirect calls hand it out.
   */
  private           Provider               m_root;
  /**
   * Starts as the constructor argument and is switched to 0 by require(STORE_ALL) or by indirect
   * when a mode-0 request reaches a mode-4 cache; indirect branches on it.
   */
  protected         int                    m_inputMode;
  /**
   * Highest output-sequence index handed out so far, with -1 meaning none, so getSequenceCount
   * adds one: after indexes 0, 1 and 2 it holds 2 and the count is 3.
   */
  protected         int                    m_sequenceCount;           
  protected         List<ChildReference>   m_references;              // the references that live in the current branch
  /**
   * Appended by layerOver in call order; setup installs their physical steps and cache renders
   * them ahead of the root, where restrict compares the or-groups of neighbours.
   */
  private           List<Restrict>         m_restrictions;            // this cache might be restricted
  /**
   * Reused across restrict calls and cleared at the start of each; bit i is set when restriction i
   * has an or-group higher than every earlier one.
   */
  private           BitVector              m_first;                   // holds the first expression of an or group
  /**
   * Receives the joinSetup, joinRender, joinPreamble, joinCleanup and pushHashJoin calls; set to
   * this in the constructor so the cache's own hooks run unless a subclass replaces it.
   */
  protected         JoinAlgorithm          m_joinAlgorithm;
  protected         List<ChildReference>   m_rootReferences;          // references made through a Reference instance
  /**
   * Set only by getCacheIndex, so code that loads it directly, as pushHashJoin does, relies on
   * getCacheIndex having run first.
   */
  private           VarReference           m_cacheVar;                // var containing the Cache object
  
  protected AbstractCache(XQueryExpression context, Provider root, int inputMode)
  {
    super(context);
    assert root != null : "AbstractCache(): root is null.";
    m_root = root;
    m_inputMode = inputMode;
    m_sequenceCount = -1;
    // Defaults to self, which makes pushHashJoin load the cache variable instead of delegating.
    m_joinAlgorithm = this;
  }
  
  public void setup(CompilerCache compilerCache)
  {
    super.setup(compilerCache);
    // The join hook runs before the restriction chains are set up.
    m_joinAlgorithm.joinSetup(compilerCache);
    if (m_restrictions != null)
    {
      Iterator<Restrict> iterator = m_restrictions.iterator();
      while (iterator.hasNext())
      {
        PlanStep step = iterator.next();
        // Each restriction is the head of a step chain; only the physical steps need setup, and
        // logical steps are walked past.
        while (step != null)
        {
          if (step.isPhysical())
            ((PhysicalStep) step).setup(compilerCache);
          step = step.next();
        }
      }
    }
  }
  
  public void require(int requirement)
  {
    // Requirement 2 is not passed on to the root provider; requirement 0 also switches this
    // cache's own input mode to 0.
    if (requirement != Provider.RESET)
      getProvider().require(requirement);
    if (requirement == Provider.STORE_ALL)
      m_inputMode = 0;
  }
  
  public final boolean isRefinable()
  {
    return true;
  }
  
  // --- JoinAlgorithm support
  
  public final void pushHashJoin(ByteCodeOutputStream code)
  {
    // When the cache is its own join algorithm, the hash join is the Cache object itself;
    // otherwise the replacement algorithm pushes its own value.
    if (m_joinAlgorithm == this)
      code.load(m_cacheVar);
    else
      m_joinAlgorithm.pushHashJoin(code);
  }
  
  public void joinSetup(CompilerCache compilerCache)
  {
  }
  
  /**
   * After the join code is emitted, registering this cache as an initializer is what gets
   * initialize called to construct the runtime Cache.
   */
  protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream code)
  {
    m_joinAlgorithm.joinRender(compilerCache, code);
    compilerCache.addInitializer(this);
    return code;
  }
  
  // --- base class methods
  
  public final boolean isSingleton()
  {
    return false;
  }
  
  public void push(CompilerCache compilerCache, ByteCodeOutputStream code)
  {
    assert false : "AbstractCache::push(): No longer provides a CacheSequence.";
  }
  
  public void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream code)
  {
    assert compilerCache != null : "AbstractCache::resetProvider(): compilerCache not initialized.";
    assert code != null : "AbstractCache::resetProvider(): byteCodeOutputStream not initialized.";

    // Resetting the cache means regenerating restart and position-reset code for each live
    // reference, recursively.
    resetChildren(code, compilerCache);
  }

  public Provider indirect(XQueryExpression context, int inputMode, int type, boolean isExactlyOne)
  {
    // Decides whether a consumer reads the root directly through rootIndirect or gets a cached
    // reference through cacheDirect, based on this cache's mode and the requested mode.
    switch (m_inputMode)
    {
      
      case 1:
        {
          // With cache mode 1, requested mode 1 always reads the root; modes 4 and 0 read it only
          // when the root's type is not 1. For example, a mode-4 request over a root of type 1
          // falls to cacheDirect.
          if (inputMode == 1 || (inputMode == 4 || inputMode == 0) && m_root.getType() != 1)
            return rootIndirect(context, m_root, inputMode, type, false, false, isExactlyOne);
          else
            return cacheDirect(context, inputMode, type, isExactlyOne);
        }
        
      case 4:
        {
          if (inputMode == 4)
            return rootIndirect(context, m_root, inputMode, type, false, false, isExactlyOne);
          if (inputMode == 0)
          {
            // The root is told to store everything before the cache's own mode changes, so later
            // requests take the case-0 branch.
            m_root.require(Provider.STORE_ALL);
            m_inputMode = 0;
            return rootIndirect(context, m_root, inputMode, type, false, false, isExactlyOne);
          }
          return cacheDirect(context, inputMode, type, isExactlyOne);
        }
        
      case 0:
        {
          // isSingleton() is final and returns false here; a mode-1 request over values that are
          // not nodes reads the root as case 1 does (cacheDirect would iterate the root again).
          if (inputMode == 4 || inputMode == 0 || (inputMode == 1 && m_root.getType() != 1) || (isSingleton() && (inputMode == 1 || inputMode == 8)))
            return rootIndirect(context, m_root, inputMode, type, false, false, isExactlyOne);
          else
            return cacheDirect(context, inputMode, type, isExactlyOne);
        }
        
      default:
        {
          // For any other cache mode, only a request in exactly that mode reads the root.
          if (inputMode == m_inputMode)
            return rootIndirect(context, m_root, inputMode, type, false, false, isExactlyOne);
          else
            return cacheDirect(context, inputMode, type, isExactlyOne);
        }
        
    }
  }
  
  /**
   * Builds the Cached that reads the root directly; every call in indirect passes false for
   * cacheRoot and isInverse.
   */
  protected abstract Cached rootIndirect(XQueryExpression context, Provider root, int inputMode, int type, boolean cacheRoot, boolean isInverse, boolean useInput);
  
  public MetaReferenceSet getIncluded()
  {
    return INCLUDE_ALL;
  }
  
  public ChildReference direct(XQueryExpression context, int inputMode, int type, MetaReferenceSet included, int inputVariable)
  {
    // The directImpl result is wrapped with cacheRoot true and inputCacheable true, so the new
    // reference is redirected to this cache, listed in m_references and marked referenced.
    return createCacheReference(directImpl(context, inputMode, type, included, inputVariable), inputMode, type, true, true);
  }

  protected abstract ChildReference directImpl(XQueryExpression context, int inputMode, int type, MetaReferenceSet included, int inputVariable);
  
  public boolean isSingleBinding()
  {
    return false;
  }

  public boolean isCached()
  {
    return true;
  }
  
  public final Refinable getParent()
  {
    return null;
  }
  
  public boolean isChildReference()
  {
    return false;
  }
  
  public void add(CacheReference reference)
  {
    // The list is created on first use; duplicates are not checked.
    if (m_references == null)
      m_references = new ArrayList<ChildReference>();
    m_references.add(reference);
  }
  
  public boolean isRemoved()
  {
    return false;
  }
  
  public final Cached checkExisting(boolean isExactlyOne, MetaReferenceSet included, int inputMode)
  {
    // The cache itself matches first; otherwise the first prime reference that matches wins,
    // searched in references() order (branch list, then root list). It returns null when nothing
    // matches.
    if (matches(isExactlyOne, included, inputMode))
      return this;
    for (Iterator<ChildReference> it = references(); it.hasNext();)
    {
      CacheReference existing = (CacheReference) it.next();
      if (existing.isPrime() && existing.matches(isExactlyOne, included, inputMode))
        return existing;
    }
    return null;
  }
  
  public int getIndex(boolean havePriority)
  {
    // Forwards only when priority is requested and the root is itself a cache, which can chain
    // through nested caches; every other case yields 0.
    return havePriority && m_root.isCached() ? ((Cached) m_root).getIndex(havePriority) : 0;
  }

  public void resetChildren(ByteCodeOutputStream code, CompilerCache compilerCache)
  {
    for (Iterator<ChildReference> it = references(); it.hasNext();)
    {
      CacheReference caller = (CacheReference) it.next();
      // Removed references and their whole subtrees are skipped; a live one gets restart, then
      // position reset, then its own children.
      if (!caller.isRemoved())
      {
        caller.restart(compilerCache, code);
        caller.resetPosition(compilerCache, code);
        caller.resetChildren(code, compilerCache);
      }
    }
  }

  public boolean isTransient()
  {
    return false;
  }

  public boolean layerOver(Restrict restrict)
  {
    // Always accepts the restriction and keeps call order, which restrict depends on.
    if (m_restrictions == null)
      m_restrictions = new ArrayList<Restrict>();
    m_restrictions.add(restrict);
    return true;
  }
  
  public final CacheProvider getOriginator()
  {
    return this;
  }
  
  public final Provider getCached(boolean isReference, Provider reference)
  {
    return isReference ? this : m_root;
  }
  
  public final void unreference(CacheReference reference)
  {
    // The branch list is searched first and the root list only when the reference was not found
    // there; the reference is marked unreferenced either way.
    boolean removed = false;
    if (m_references != null)
      removed = m_references.remove(reference);
    if (!removed && m_rootReferences != null)
      m_rootReferences.remove(reference);
    reference.markAsUnreferenced();
  }
  
  public boolean isLet()
  {
    return false;
  }
  
  public boolean isBound()
  {
    return false;
  }
  
  public final Iterator<ChildReference> references()
  {
    // Lists that were never created give an empty iterator instead of an allocation.
    if (m_references == null && m_rootReferences == null)
    {
      return NullIterator.getInstance();
    }
    else if (m_rootReferences == null)
    {
      return m_references.iterator();
    }
    else if (m_references == null)
    {
      return m_rootReferences.iterator();
    }
    else
    {
      // walks the branch references first, then the root references
      return new Iterator<ChildReference>()
      {
        private Iterator<ChildReference> m_it = m_references.iterator();
        private boolean m_inRoot;
        
        public boolean hasNext()
        {
          // Once the branch iterator is exhausted it is swapped for the root-list iterator a
          // single time; m_inRoot stops a second swap.
          if (!m_inRoot && !m_it.hasNext())
          {
            m_it = m_rootReferences.iterator();
            m_inRoot = true;
          }
          return m_it.hasNext();
        }
        
        public ChildReference next()
        {
          // next repeats the switch so that calling next without hasNext still crosses into the
          // root list.
          if (!m_inRoot && !m_it.hasNext())
          {
            m_it = m_rootReferences.iterator();
            m_inRoot = true;
          }
          return m_it.next();
        }
        
        public void remove() {
          m_it.remove();
        }
        
      };
    }
  }
  
  public final int getInputMode()
  {
    return m_inputMode;
  }
  
  public CacheReference reference(Cached redirect, Provider reference, int inputMode, int type, boolean cacheRoot, boolean isExactlyOne)
  {
    // The place to look for a reusable reference is this cache when redirect is null, is this
    // cache or has priority index 0. Otherwise it is the redirect, or that redirect's prime when
    // the redirect is a child reference.
    Cached replaceRoot = (redirect == null || redirect == this || redirect.getIndex(true) == 0) ? this 
                                                                                                : (redirect.isChildReference()) ? ((CacheReference) redirect).getPrime() : redirect;
    
    // Reuse is only tried for refinable providers in a non-let cache.
    Cached replaceWith = reference.isRefinable() && !isLet() ? replaceRoot.checkExisting(isExactlyOne, ((Refinable) reference).getIncluded(), inputMode) 
                                                            : null;
    int index;
    if (replaceWith != null)
    {
      // A reused entry shares the existing index, and the original provider is told it was
      // removed; otherwise the pre-increment turns -1 into index 0 on the first call.
      index = replaceWith.getIndex(false);
      reference.notifyRemoved();
    }
    else 
    {
      index = ++m_sequenceCount;
    }
    
    CacheReference newCacheReference = new CacheReference(this, redirect, index, reference, inputMode, type, cacheRoot, isExactlyOne, replaceWith);
    // The new reference is only listed and marked referenced here when it hangs directly off this
    // cache; otherwise it is only returned.
    if (replaceRoot == this)
    {
      add(newCacheReference);
      newCacheReference.markAsReferenced();
    }
    return newCacheReference;
  }
  
  // returns the number of OutputSequences needed by this cache
  public final int getSequenceCount()
  {
    return m_sequenceCount + 1;
  }
  
  public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream code)
  {
    return m_joinAlgorithm.joinPreamble(compilerCache, code);
  }

  public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream code)
  {
    m_joinAlgorithm.joinCleanup(compilerCache, code);
  }
  
  public void joinCleanup(CompilerCache compilerCache, ByteCodeOutputStream code)
  {
    // Same emitted code as close: the cache is loaded and CLOSE is invoked on it.
    VarReference cacheVar = getCacheIndex(compilerCache);
    code.load(cacheVar);
    code.invoke(Cache.CLOSE);
  }
  
  public final boolean isRestricted()
  {
    return m_restrictions != null && !m_restrictions.isEmpty();
  }
  
  public void initialize(ByteCodeOutputStream code, CompilerCache compilerCache)
  {
    VarReference cacheVar = getCacheIndex(compilerCache);
    // Emits new Cache(...) with the value GET_PROGRAM_QUERY_RUNTIME yields for the class instance
    // and the dynamic index; the dup keeps a reference for the store after the constructor call.
    code.newObject(Cache.CLASS);
    code.dup();
    code.load(XQueryClassInstance.THIS);
    code.load(XQueryClassInstance.DYNAMIC_INDEX);
    code.invoke(QueryProgram.GET_PROGRAM_QUERY_RUNTIME);
    code.invoke(Cache.CONSTRUCTOR);
    code.store(cacheVar);
  }
  
  public void virtualSequence(CacheReference caller, ByteCodeOutputStream code, CompilerCache compilerCache)
  {
    VarReference cacheVar = getCacheIndex(compilerCache);
    code.load(cacheVar);
    // Pushes this cache's lexical form and the caller's priority index, input mode and type, then
    // calls GET_VIRTUAL_SEQUENCE_ROOT, leaving its result on the stack.
    code.push(getLexicalForm());
    code.push(caller.getIndex(true));
    code.push(caller.getInputMode());
    code.push(caller.getType());
    code.invoke(Cache.GET_VIRTUAL_SEQUENCE_ROOT);
  }
  
  public void flush(ByteCodeOutputStream code, CompilerCache compilerCache)
  {
    VarReference cacheVar = getCacheIndex(compilerCache);
    code.load(cacheVar);
    code.invoke(Cache.FLUSH);    
  }
  
  public void close(ByteCodeOutputStream code, CompilerCache compilerCache)
  {
    VarReference cacheVar = getCacheIndex(compilerCache);
    code.load(cacheVar);
    code.invoke(Cache.CLOSE);
  }

  public void cache(ByteCodeOutputStream code, CompilerCache compilerCache)
  {
    // The emitted code expects the root's value on the operand stack, since loading the cache is
    // followed by a swap.
    boolean restricted = m_restrictions != null;
    VarReference cacheVar = getCacheIndex(compilerCache);
    // Shadowing hands an existing CacheSequence to SHADOW, and no references are rendered in that
    // path.
    if (willShadow()) 
    {
      if (restricted)
        restrict(m_root, m_restrictions, code, compilerCache);
      code.load(cacheVar);  // cache on stack
      code.swap();
      code.checkCast(CacheSequence.CLASS); // shadow
      code.invoke(Cache.SHADOW);     
    }
    else
    {
      if (restricted)
        restrict(m_root, m_restrictions, code, compilerCache);
      code.load(cacheVar);  // cache on stack
      code.swap();
      // These duplications and swaps place the cache and the root value so that CREATE_CACHE_ENTRY
      // gets the sequence count and RENDER then gets the cache's input mode with sequence index 0.
      code.dup2();
      code.swap();
      code.dupX1();
      code.swap();
      code.push(getSequenceCount());
      code.invoke(Cache.CREATE_CACHE_ENTRY);
      code.dupX2();
      code.pop();
      code.swap();
      code.push(getInputMode());
      code.push(0);
      code.invoke(Cache.RENDER);
      Iterator<ChildReference> it;
      // references() already includes the root references, so they render here; the loop below
      // adds their own child references.
      for (it = references(); it.hasNext();)
      {
        CacheReference reference = (CacheReference) it.next();
        if (!reference.isRemoved())
          initializeReference(reference, code, compilerCache);
      }
      if (m_rootReferences != null)
      {
        for (it = m_rootReferences.iterator(); it.hasNext();)
        {
          CacheReference reference = (CacheReference) it.next();
          Iterator<ChildReference> itr = reference.references();
          while (itr.hasNext())
          {
            CacheReference ref = (CacheReference) itr.next();
            if (!ref.isRemoved())
              initializeReference(ref, code, compilerCache);
          }
        }
      }
      // Closes the entry opened by CREATE_CACHE_ENTRY, passing true.
      code.push(true);
      code.invoke(Cache.END_CACHE_ENTRY);
    }
  }
  
  public boolean willShadow()
  {
    // Shadowing applies only when the root is a cache whose base is also cached and the root is
    // not transient.
    return m_root.isCached() && m_root.getBase().isCached() && !((Cached) m_root).isTransient();
  }
  
  public VarReference getCacheIndex(CompilerCache compilerCache)
  {
    // Created once per cache, so every code path loads and stores the same variable.
    if (m_cacheVar == null)
      m_cacheVar = VarReference.create(Cache.CLASS, compilerCache);
    return m_cacheVar;
  }
  
  public final Provider getProvider()
  {
    return m_root;
  }
  
  public boolean wasRemoved()
  {
    return !isIncludedInPlan();
  }

  protected static boolean isRenderedInPlan(CacheReference reference)
  {
    // Only prime references get their own rendered sequence, and only when their priority index is
    // nonzero or they are direct.
    return reference.isPrime() && (reference.getIndex(true) != 0 || reference.isDirect());
  }
  
  private boolean matches(boolean isExactlyOne, MetaReferenceSet outputs, int inputMode)
  {
    // All three properties must match; getIncluded is INCLUDE_ALL unless a subclass overrides it.
    return this.isExactlyOne() == isExactlyOne
        && getIncluded().equals(outputs)
        && getInputMode() == inputMode;
  }
  
  protected void initializeReference(CacheReference reference, ByteCodeOutputStream code, CompilerCache compilerCache)
  {
    assert !reference.isRemoved();

    // Let caches use the non-priority index.
    int sequenceIndex = reference.getIndex(!isLet());
    if (!isRenderedInPlan(reference))
    {
      // A reference that is not rendered emits no code; its provider is only told it was removed.
      reference.getCached(false, null).notifyRemoved();
      return;
    }
    Provider input = reference.getCached(false, null);
    // For a direct AbstractReference, a null string and true are pushed first and passEmpty(true)
    // is in force while it installs; the earlier setting is restored afterwards.
    boolean replaceError = input instanceof AbstractReference && ((AbstractReference) input).isDirect();
    boolean wasEmptyBlocked = false; 
    if (replaceError)
    {
      code.push((String) null);
      code.push(true);
      wasEmptyBlocked = ((AbstractReference) input).passEmpty(true);
    }
    input.install(compilerCache, code);
    if (replaceError)
      ((AbstractReference) input).passEmpty(wasEmptyBlocked);
    
    // When the value on top is zero, the value beneath it is popped and rendering is skipped to
    // endFork; a nonzero value continues.
    int elseFork = code.ifNotEqualToZero();
    code.pop();
    int endFork = code.jumpTo();
    code.land(elseFork);
    
    List<Restrict> restrictions = reference.getRestrictions();
    
    boolean restricted = restrictions != null;
    IntStack forks = null;
    if (restricted)
    {
      forks = new IntStack();
      // The reference's own restrictions are tested against its input before it is rendered.
      restrict(input, restrictions, code, compilerCache);
    }

    VarReference cacheVar = getCacheIndex(compilerCache);
    // Renders into the entry at sequenceIndex with the reference's own input mode.
    code.load(cacheVar);
    code.swap();
    code.push(reference.getInputMode());
    code.push(sequenceIndex);
    code.invoke(Cache.RENDER);
    
    Iterator<?> it;
    for (it = reference.references(); it.hasNext();)
    {
      CacheReference caller = (CacheReference) it.next();
      if (!caller.isRemoved())
        initializeReference(caller, code, compilerCache);
    }
    for (it = reference.inheritedReferences(); it.hasNext();)
    {
      CacheReference caller = (CacheReference) it.next();
      if (!caller.isRemoved())
      {
        // Inherited child-reference providers are re-parented to this reference's provider before
        // they are rendered.
        Provider ref = caller.getCached(false, null);
        if (ref.isRefinable() && ((Refinable) ref).isChildReference())
          ((ChildReference) ref).setParent((Refinable) reference.getCached(false, null));
        initializeReference(caller, code, compilerCache);
      }
    }
    if (restricted)
    {
      int fork = code.jumpTo();
      int length = code.size();
      while (!forks.isEmpty())
      {
        int index = forks.pop();
        code.replaceShort(index, (short) (length - index + 1));
      }
      code.pop();
      code.land(fork);
    }
    // Index 0 gives no takeControl call.
    if (sequenceIndex != 0)
      code.takeControl(input);
    code.land(endFork);
  }
  
  protected void restrict(Provider refPlan, List<Restrict> restrictions, ByteCodeOutputStream code, CompilerCache compilerCache)
  {
    // Worked example with or-groups [0,0,1]: bits 0 and 2 are set, and next becomes 2. Test 0 is
    // zero, so control goes to restriction 2's first step; test 1 ends group 0 with a patched
    // IFNE; test 2 is last, and zero there pops and hands control to refPlan.
    if (m_first == null)
      m_first = new BitVector();
    else
      m_first.clear();
    IntStack forks = null;
    int count = restrictions.size();
    int max = -1;
    for (int i = 0; i < count; i++)
    {
      Restrict restrict = restrictions.get(i);
      if (max < restrict.getOrGroup())
      {
        m_first.set(i);
        max = restrict.getOrGroup();
      }
    }
    
    BitVector.Iterator it = m_first.iterator(); 
    // The first call returns the start of the first group, so next holds the start of the second
    // group; -1 is treated below as no further group.
    it.next();
    int next = it.next();
    
    for (int i = 0; i < count; i++)
    {
      Restrict restrict = restrictions.get(i);
      Restrict nextRestrict = (i + 1 < count) ? restrictions.get(i + 1) : null;
      ConcreteCounter errorTrap = null;
      PlanStep step = restrict.next();
      while (step != null)
      {
        if (!step.isLogical())
        {
          // A final physical step with disposition '1' is held back as an error trap and installed
          // after this test's branch code, marked as pushed.
          if (step.getDisposition() == '1' && step.next() == null)
          {
            errorTrap = (ConcreteCounter) step;
          }
          else
          {
            if (Debug.DEBUG)
              Debug.render(compilerCache, code, code.size());
            ((PhysicalStep) step).install(compilerCache, code);
          }
        }
        step = step.next();
      }
      // Each chain's result is reduced to a boolean value for the branch that follows.
      code.invoke(XMLTypes.GET_BOOLEAN_VALUE);

      int or = restrict.getOrGroup();
      if (nextRestrict == null) // last test
      {
        int fork = code.ifNotEqualToZero(); 
        code.pop();
        code.takeControl(refPlan);
        code.land(fork);

        if (forks != null)
        {
          int length = code.size();
          while (!forks.isEmpty())
          {
            int index = forks.pop();
            // Each patched offset is relative to the IFNE opcode, which sits one byte before the
            // recorded index; so all group-success branches land after the last test.
            code.replaceShort(index, (short) (length - index + 1));
          }
        }
      }
      else if (or < nextRestrict.getOrGroup())
      {
        // not an or group: ifne with the offset patched in later
        code.write(ByteCode.IFNE);
        if (forks == null)
          forks = new IntStack();
        // The recorded position is that of the two-byte placeholder written next.
        forks.push(code.size());
        code.appendShort(0);
        next = it.next();
      }
      else
      {
        int fork = code.ifNotEqualToZero();
        // Inside a group, a zero result jumps to the next group's first step; with no later group,
        // the value is popped and control returns to refPlan.
        if (next != -1)
        {
          PlanStep endOfOtherAnd = restrictions.get(next).next();
          code.takeControl((PhysicalStep) endOfOtherAnd);
        }
        else
        {
          code.pop();
          code.takeControl(refPlan);
        }
        code.land(fork);
      }
      if (errorTrap != null)
      {
        errorTrap.markAsPushed();
        errorTrap.install(compilerCache, code);
      }
      if (Debug.DEBUG)
        Debug.render(compilerCache, code, code.size());
    }
  }
  
  // --- protected methods ---------------------------------------------------
  
  protected Provider cacheDirect(XQueryExpression context, int inputMode, int type, boolean isExactlyOne)
  {
    // The indirectImpl result becomes a reference with cacheRoot false, so it gets no redirect; it
    // is listed in m_references and marked referenced.
    return createCacheReference(indirectImpl(context, inputMode, type, isExactlyOne), inputMode, type, false, true);
  }
  
  public CacheReference createCacheReference(Provider rootRef, int inputMode, int type, boolean cacheRoot, boolean inputCacheable)
  {
    // Only refinable providers can share an existing reference's index.
    Cached existing = null;
    if (rootRef.isRefinable())
      existing = checkExisting(rootRef.isExactlyOne(), ((Refinable) rootRef).getIncluded(), inputMode);
    
    int index;
    if (existing != null)
    {
      index = existing.getIndex(false);
    }
    else
    {
      // New indexes are assigned for cacheable input, or on the very first call (-1 becomes 0);
      // any other new reference shares index 0.
      if (inputCacheable || m_sequenceCount == -1)
        m_sequenceCount = index = m_sequenceCount + 1;
      else
        index = 0;
    }
    
    CacheReference result = new CacheReference(this, cacheRoot ? this : null, index, rootRef, inputMode, type, cacheRoot, rootRef.isExactlyOne(), existing);
    // Cacheable references go to the branch list and are marked referenced; the rest go to
    // m_rootReferences unmarked.
    if (inputCacheable)
    {
      if (m_references == null)
        m_references = new ArrayList<ChildReference>();
      m_references.add(result);
      result.markAsReferenced();
    }
    else
    {
      if (m_rootReferences == null)
        m_rootReferences = new ArrayList<ChildReference>();
      m_rootReferences.add(result);
    }
    return result;
  }
  
  protected abstract Provider indirectImpl(XQueryExpression context, int inputMode, int type, boolean isExactlyOne);
  
}
