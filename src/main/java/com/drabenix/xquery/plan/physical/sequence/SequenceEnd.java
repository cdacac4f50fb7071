package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.VirtualHierarchy;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.metadata.CompoundMetaReferenceSet;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.Virtual;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;

import java.util.ArrayList;
import java.util.List;

/**
 * terminator of the data flow for a SequenceBegin
 */
public class SequenceEnd extends AbstractProvider implements Refinable, Virtual, Cached
{
  protected VirtualReference m_virtualReference;
  /**
   * matching sequence begin 
   */
  protected SequenceBegin m_begin;

  // refering to an internal ref
  private int m_target; // index of the targeted step or -1
  private CompoundMetaReferenceSet m_included;

  // Set to an empty sequence in the preamble.
  private VarReference m_currentVar;
  // Set to an empty sequence in the preamble.
  private VarReference m_emptyVar;
  // Set to false in the preamble.
  private VarReference m_statusVar;
    
  // Sequence hierarchy (vhier).
  private VarReference m_hierarchyVar; 

  /**
   * Constructs a SequenceEnd with a matching SequenceBegin object
   * and initializes variables.
   *
   * @param   sequenceBegin matching begin
   */
  protected SequenceEnd(SequenceBegin sequenceBegin)
  {
    super(sequenceBegin.getLexicalForm());
    m_begin = sequenceBegin;

    m_setsEntryPoint = true;
    // variable declarations
    m_target = -1;

    // Allocated in setup as an instance variable so child references can reach the hierarchy.
    m_hierarchyVar = new VarReference(VirtualHierarchy.CLASS); // used internally
  }

  public final char getDisposition() { return 'S'; }
  
  /**
   * Overridden method.
   */
  public void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
    throws TLException
  {
    outputSequence.storeElement(0, Physical.NAMESPACE_PREFIX,
		 nameTable.get("http://www.vendor.example/xquery/physical-plan", "sequence-end"),
		 depth, null, true);
  }

  /**
   * Overrides super.takeControl, invoke method takeControl in SequenceBegin
   */
  public void takeControl(ByteCodeOutputStream byteCodeOutputStream)
  {
    m_begin.takeControl(byteCodeOutputStream);
  }

  /**
   * Overrides super.getStartIndex()
   */
  public int getStartIndex() {
      return m_begin.getStartIndex();
  }
  
  public void setup(CompilerCache compilerCache) {
      super.setup(compilerCache);

      // Allocate local variables from the CompilerCache.
      m_currentVar = VarReference.create(InputSequence.CLASS, compilerCache);
      m_emptyVar = VarReference.create(EmptySequence.CLASS, compilerCache);
      m_statusVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, compilerCache);

      // hierarchy is an instance variable (can be accessed by children)
      m_hierarchyVar.allocate(compilerCache);
  }

  /**
   * Renders the code that terminates the sequence: the position is
   * incremented when tracked, the begin is finished and the resulting
   * sequence and status flag are stored.
   *
   * @param   compilerCache to access/use for allocation and initialization.
   * @param   byteCodeOutputStream to emit bytecodes to.
   * @return  the bytecode output stream object - init and bytecode is emitted to it.
   */
  protected ByteCodeOutputStream render
    (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    // start-of-render: empty sequence and false status
    byteCodeOutputStream.load(m_emptyVar);
    byteCodeOutputStream.push(false);
    compilerCache.addInitializer(this);

    // Entry point for re-entry after finish; getStartIndex of this end delegates to the begin, so
    // this index is used only inside this class.
    m_startIndex = byteCodeOutputStream.size();

    if (isPositionTracked()) {
        byteCodeOutputStream.increment(m_positionIndex, 1);
    }

    // The finish code leaves a sequence and its status flag on the stack; dup2 keeps both there
    // for the consumer while copies are stored, so push() can reload the same pair later.
    m_begin.finish(compilerCache, byteCodeOutputStream);
    byteCodeOutputStream.write(ByteCode.DUP2);
    byteCodeOutputStream.store(m_statusVar);
    byteCodeOutputStream.store(m_currentVar);

    // Return the bytecode output stream containing the generated code to
    // complete the invocation of render().
    return byteCodeOutputStream;
  }

  /**
   * Emits the code that sets the current sequence to an empty sequence,
   * initializes the status flag var to false and creates the hierarchy.
   */
  public ByteCodeOutputStream preamble
    (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
      // set the initial provider to an empty sequence
      byteCodeOutputStream.push(getType());
      // One empty instance is shared by the current and empty variables through dup, then stored
      // into both.
      byteCodeOutputStream.invoke(EmptySequence.GET_INSTANCE_BY_TYPE);
      byteCodeOutputStream.dup();
      byteCodeOutputStream.store(m_currentVar);
      byteCodeOutputStream.store(m_emptyVar);

      // sets the status flag to false
      byteCodeOutputStream.push(false);
      byteCodeOutputStream.store(m_statusVar);

      // creates the sequence hierarchy to use when creating virtual elements
      byteCodeOutputStream.invoke(VirtualHierarchy.CREATE);
      byteCodeOutputStream.store(m_hierarchyVar);

      // The inherited preamble runs after the local variables are set, so its code can rely on
      // them.
      return super.preamble(compilerCache, byteCodeOutputStream);
  }
  
  /**
   * @return      short 2
   */
  public short getStackUsage() { return (short) 2;  }

  /**
   * @return      short 0
   */
  public short getStackNetUsage() { return (short) 0;  }

  /**
   * @return  true if the current provider is another provider and is cached
   */
  public final boolean isCached()
  {
    // With no target the current provider is this end itself, which is never cached, so the
    // recursive call is never made on this.
    return getCurrentProvider() != this && getCurrentProvider().isCached();
  }
  
  /**
   * @return true
   */
  public final boolean isRefinable() { return true; }
  
  public boolean isDependent() {
      return true;
  }


  /**
   * Passes the requirement on to every provider of the sequence.
   * @param   requirement one of the feature constants of Provider
   */
  public void require(int requirement) {
      super.require(requirement);

      // Each provider of the sequence gets the requirement, since any of them may produce the
      // current item.
      List instructions = m_begin.m_nexts;
      int size = instructions.size();
      for (int ii = 0; ii < size; ii++) {
          SequenceNext next = (SequenceNext) instructions.get(ii);
          next.getProvider().require(requirement);
      }
  }

  // Pushes the current sequence and its status flag onto the stack.
  public final void push
	(CompilerCache compilerCache,
	 ByteCodeOutputStream byteCodeOutputStream)
  {
      byteCodeOutputStream.load(m_currentVar);
      byteCodeOutputStream.load(m_statusVar);
  }

  /**
   * isSingleton
   * @return      false
   */
  public boolean isSingleton() { return false; }
  
  /**
   * getType
   * @return      int begin.getType()
   */
  public int getType() { return m_begin.getType(); }

  /**
   * getOrigin
   * @return      Source origin merged from the providers of the sequence (or null)
   */
  public Source getOrigin() {
      Source source = null;
      PhysicalStep step;
      // Walks the begin's steps from index 0 until it reaches this end; every step before the end
      // is a SequenceNext. With no providers the result stays null.
      for (int ii = 0; (step = m_begin.get(ii)) != this; ii++) {
          SequenceNext next = (SequenceNext) step;
          if (source == null) {
              source = next.getProvider().getOrigin();
          } else {
              source = mergeSources(source, next.getProvider());
          }
      }
      return source;
  }

  /**
   * addOrigins
   * @param   origins List of <code>Source</code> objects.
   */
  public void addOrigins(List<Source> origins) {
      m_begin.addOrigins(origins);
  }

  public void resetProvider(CompilerCache cache, ByteCodeOutputStream stream) {
      m_begin.resetProvider(cache, stream);
  }

  protected void initializeLast(CompilerCache cache, ByteCodeOutputStream stream) {
  }

  /**
   * Builds a virtual reference over the direct references of all providers.
   * @param   expr XQueryExpression
   * @param   tag int
   * @param   lf int
   * @param   refs MetaReferenceSet
   * @param   key int
   * @return      ChildReference
   */
  public ChildReference direct
	(XQueryExpression expr, int tag, int lf,
	 MetaReferenceSet refs, int key)
  {
      assert refs instanceof CompoundMetaReferenceSet;

      List children = new ArrayList();
      CompoundMetaReferenceSet metarefs = (CompoundMetaReferenceSet) refs;
      VirtualReference ref = null;
      int ii = 0;
      PhysicalStep step;
      // Index ii must match the position used by getIncluded, because each provider gets the
      // reference set associated at its own index.
      while ((step = m_begin.get(ii)) != this) {
          SequenceNext next = (SequenceNext) step;
          MetaReferenceSet singlerefs
            = metarefs.getReferenceSet(ii);
          children.add
	    (((Refinable) next.getProvider()).direct
	     (expr, tag, lf, singlerefs, key));
          ii++;
      }

      // An earlier virtual reference is chained after the new one, so repeated calls build a
      // linked list with the newest first.
      if (m_virtualReference != null) {
          ref = m_virtualReference;
      }

      m_virtualReference = new VirtualReference
	(expr, this, m_hierarchyVar,
	 this, children,
	 lf, tag, key,
	 false, false);

      if (ref != null) {
          m_virtualReference.setNextRef(ref);
      }

      return m_virtualReference;
  }

  /**
   * Builds a virtual reference over the indirect references of all providers,
   * or returns null if none of them is refinable.
   * @param expr XQueryExpression
   * @param expectedType int
   * @param lf lexical form
   * @param reusable boolean
   * @return the new virtual reference or null
   */
  public Refinable getIndirect
	(XQueryExpression expr, int expectedType,
	 int lf, boolean reusable)
  {
      int ii = -1;
      List children = new ArrayList();
      boolean anyRefinable = false;
      PhysicalStep step;
      // ii starts at -1 so the pre-increment makes the first lookup use index 0.
      while ((step = m_begin.get(++ii)) != this) {
          Provider provider = ((SequenceNext) step).getProvider();
          if (provider.isRefinable()) {
              children.add(((Refinable) provider).getIndirect
			   (expr, expectedType, lf, reusable));
              anyRefinable = true;
          } else {
              children.add
		(provider.indirect(expr, expectedType, lf, reusable));
          }
      }

      // If no provider is refinable the children built above are discarded and null is returned,
      // and m_virtualReference is left unchanged.
      if (anyRefinable) {
          VirtualReference ref = new VirtualReference
	    (expr, this, m_hierarchyVar,
	     this, children,
	     expectedType, 7, lf, true, reusable);
          // The first reference becomes the head; later ones are attached through setNextRef on
          // the head.
          if (m_virtualReference == null) {
              m_virtualReference = ref;
          } else {
              m_virtualReference.setNextRef(ref);
          }
          return ref;
      }
      return null;
  }

  /**
   * @param expr XQueryExpression
   * @param expectedType int
   * @param lf int
   * @param reusable boolean
   * @return the indirect provider
   */
  public Provider indirect
    (XQueryExpression expr, int expectedType,
     int lf, boolean reusable)
  {
      return AbstractReference.indirect
	(expr, expectedType, lf, reusable, 
	 AbstractReference.mustLoad(4, expectedType),
	 isResetRequired(), this);
  }

  /**
   * Loads the current sequence, or that of the targeted provider.
   * @param   byteCodeOutputStream
   * @param   compilerCache
   */
  public void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache) {
      if (m_target == -1) {
          byteCodeOutputStream.load(m_currentVar);
      } else {
          reference(m_target, byteCodeOutputStream, compilerCache);
      }
  }

  /**
   * @return      boolean false
   */
  public boolean isSingleBinding() { return false; }

  /**
   * Returns the included references of all providers, built once.
   */
  public MetaReferenceSet getIncluded() {
      // Built once on first call and reused; later changes to the begin's nexts are not reflected.
      if (m_included == null) {
          List instructions = m_begin.m_nexts;
          int size = instructions.size();

          m_included
            = new CompoundMetaReferenceSet(size);

          for (int ii = 0; ii < size; ii++) {
              Provider provider = ((SequenceNext) instructions.get(ii)).getProvider();
              MetaReferenceSet singleincluded;
              if (provider.isRefinable()) {
                  singleincluded = ((Refinable) provider).getIncluded();
              } else {
                  // A non-refinable provider cannot narrow its references, so all of them are
                  // taken as included.
                  singleincluded = Refinable.INCLUDE_ALL;
              }
              m_included.associate(ii, singleincluded);
          }
      }
      return m_included;
  }

  /** always false */
  public boolean isChildReference() { return false; }

  public void target(int index) {
      m_target = index;
  }

  public void reference(int index, ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache) {
      Provider provider = ((SequenceNext) m_begin.get(index)).getProvider();
      // A non-refinable provider has nothing to reference, so an empty sequence is loaded in its
      // place.
      if (provider.isRefinable()) {
          ((Refinable) provider).reference(byteCodeOutputStream, compilerCache);
      } else {
          // the child provider is not included
          byteCodeOutputStream.invoke(EmptySequence.GET_INSTANCE);
      }
  }

  // CACHED INTERFACE: delegates to the current provider, which must be cached.

  public CacheProvider getOriginator() {
      assert isCached();
      return ((Cached) getCurrentProvider()).getOriginator();
  }
    
  /**
   * @param isSubflow if child segmentation
   * @param originator provider
   * @return   Provider of the current provider
   */
  public Provider getCached(boolean isSubflow, Provider originator) {
      assert isCached();
      return ((Cached) getCurrentProvider()).getCached(isSubflow, originator);
  }

  /**
   * @param isSubflow if child segmentation
   * @return index of the current provider
   */
  public int getIndex(boolean isSubflow) {
      assert isCached();
      return ((Cached) getCurrentProvider()).getIndex(isSubflow);
  }

  public void resetChildren
    (ByteCodeOutputStream byteCodeOutputStream,
     CompilerCache compilerCache)
  {
      assert isCached();
      ((Cached) getCurrentProvider()).resetChildren(byteCodeOutputStream, compilerCache);
  }

  public boolean isTransient() {
      assert isCached();
      return ((Cached) getCurrentProvider()).isTransient();
  }

  public void virtualSequence
    (CacheReference ref,
     ByteCodeOutputStream byteCodeOutputStream,
     CompilerCache compilerCache)
  {
      assert isCached();
      ((Cached) getCurrentProvider()).virtualSequence(ref, byteCodeOutputStream, compilerCache);
  }

  public boolean layerOver(Restrict restrict) {
      assert isCached();
      return ((Cached) getCurrentProvider()).layerOver(restrict);
  }

  public void unreference(CacheReference ref) {
      assert isCached();
      ((Cached) getCurrentProvider()).unreference(ref);
  }

  public boolean isLet() {
      assert isCached();
      return ((Cached) getCurrentProvider()).isLet();
  }

  public Cached checkExisting(boolean returnNull, MetaReferenceSet metarefs, int lf) {
      return null;
  }

  public boolean isRemoved() {
      assert isCached();
      return ((Cached) getCurrentProvider()).isRemoved();
  }

  /**
   * Passes control through the inherited takeControl.
   * @param   byteCodeOutputStream
   */
  public void supplyValue(ByteCodeOutputStream byteCodeOutputStream) {
    super.takeControl(byteCodeOutputStream);
  }

  /**
   * Resets the tracked position to zero.
   * @param   byteCodeOutputStream
   * @param   compilerCache
   */
  public void initialize(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache) {
      // Nothing is emitted when the position is not tracked.
      if (isPositionTracked()) {
          byteCodeOutputStream.push(0);
          byteCodeOutputStream.store(m_positionIndex);
          super.initializeLast(compilerCache, byteCodeOutputStream);
          compilerCache.addInitializer(this);
      }
  }

  /**
   * Returns 'this' if target is not set, otherwise the provider of the
   * targeted sequence next.
   */
  private Provider getCurrentProvider()
  {
    // m_target is -1 until target() selects a step index in the begin's list; the cast assumes
    // that index names a SequenceNext, never the end.
    return m_target == -1 ? this : ((SequenceNext) m_begin.get(m_target)).getProvider();
  }
}
