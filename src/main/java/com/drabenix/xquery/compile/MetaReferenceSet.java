/*
 * Holds the meta references in scope at one point of query compilation, tied to a queriable
 * source, its index and its schema definition. A set may have a parent set, so sets form a chain.
 * References live in a growable array, and a bit vector marks which slots are currently valid.
 * Removing a reference clears a bit instead of compacting the array, so m_count counts every slot
 * used so far. When generic tracking is active, one shared generic handle replaces the individual
 * handles. Result sizes are estimated from collection statistics found through the queriable, with
 * rough bounds as the fallback.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.decoration.GenericDecoration;
import com.drabenix.xquery.framework.CollectionStatistics;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.metadata.CompoundMetaReferenceSet;

import org.w3c.dom.Node;

import java.util.Arrays;
import java.util.Iterator;

public class MetaReferenceSet {

  private final MetaReferenceSet m_parent;
  private final int m_queriableIndex;
  private final Queriable m_queriable;
  private CollectionStatistics m_collectionStatistics;
  private SchemaDefinition m_schemaDefinition;
  /**
   * Slots 0 to m_count-1 are in use; slot i belongs to the set only while bit i of m_isValid is
   * set.
   */
  private MetaReference[] m_references;
  private final BitVector m_isValid;

  private int m_count;
  /**
   * One field set reused by getCountSet for every node-count query.
   */
  private FieldSet m_countSet;
  private GenericDecoration m_genericDecoration;
  private boolean m_isConstructed;

  /**
   * Sorted valid references, built on the first orderedIterator call that sees more than one of
   * them and reused afterward; add and remove do not touch it.
   */
  private MetaReference[] m_ordered;
  /**
   * Sentinel with no queriable or schema; hasEmptyRoot looks for it at the end of a parent chain.
   */
  public static final MetaReferenceSet EMPTY = new MetaReferenceSet(-1, null, null, null, null, false);

  private static final int DEFAULT_INITIAL_SIZE = 4;

  public MetaReferenceSet () {
    this(-1, null, null, null, null, false);
  }

  public MetaReferenceSet (SchemaDefinition schemaDefinition, MetaReferenceSet parent) {
    // A child set inherits its parent's queriable and index, and the private constructor derives
    // its generic decoration from the parent's.
    this((parent != null) ? parent.m_queriableIndex : -1,
         (parent != null) ? parent.m_queriable : null,
         schemaDefinition,
         parent,
         null,
         false);
  }

  public MetaReferenceSet (QueriableReference reference) {
    this(reference.getIndex(),
         reference.getQueriable(),
         reference.getQueriable().getSchemaDefinition(),
         null,
         null,
         false);
  }

  public MetaReferenceSet (SchemaDefinition schemaDefinition) {
    this(-1, null, schemaDefinition, null, null, false);
  }

  public MetaReferenceSet (MetaReferenceSet other) {
    // Copies the settings and shares the parent and the decoration object, but starts with no
    // references.
    this(other.m_queriableIndex,
         other.m_queriable,
         other.m_schemaDefinition,
         other.m_parent,
         other.m_genericDecoration,
         other.m_isConstructed);
  }

  private MetaReferenceSet (int queriableIndex,
                            Queriable queriable,
                            SchemaDefinition schemaDefinition,
                            MetaReferenceSet parent,
                            GenericDecoration decoration,
                            boolean isConstructed) {

    m_queriableIndex = queriableIndex;
    m_queriable = queriable;
    m_schemaDefinition = schemaDefinition;

    m_references = new MetaReference[DEFAULT_INITIAL_SIZE];
    m_isValid = new BitVector();
    m_count = 0;
    m_parent = parent;

    m_isConstructed = isConstructed;

    // An explicit decoration wins; otherwise a child of the parent's decoration is made; otherwise
    // tracking stays off.
    if (decoration != null) {
      m_genericDecoration = decoration;
    }
    else if (parent != null && parent.m_genericDecoration != null) {
      m_genericDecoration = parent.m_genericDecoration.newChild();
    }
  }

  public boolean isModelRoot () {

    boolean result = true;
    Iterator iterator = iterator();

    // Is true only while every valid reference points at the schema root, so an empty set yields
    // true.
    while (result && iterator.hasNext()) {
      result = ((MetaReference)iterator.next()).getMetaNode() == m_schemaDefinition.getRoot();
    }

    return result;
  }

  public boolean models (SchemaDefinition schemaDefinition) {
    return m_schemaDefinition == schemaDefinition;
  }

  public final void inheritGenericInfo (MetaReferenceSet set) {

    if (set.m_genericDecoration != null) {
      m_genericDecoration = set.m_genericDecoration;
    }
  }

  /**
   * Does nothing in this class.
   */
  public void prune (int lag) {
  }

  public boolean isCompound () {
    return false;
  }

  public final MetaReferenceSet indirect () {

    MetaReference reference;
    MetaReferenceSet result = new MetaReferenceSet(this);

    for (Iterator iterator = iterator() ; iterator.hasNext() ; ) {
      reference = (MetaReference)iterator.next();
      // Each new reference names the original as its parent but is not registered in that parent's
      // children, so reference counts stay unchanged.
      result.add(new MetaReference(reference, reference.getMetaNode(), reference.getContext()));
    }

    return result;
  }

  public final FieldSet asFieldSet () {
    return new FieldSet(m_queriableIndex, m_queriable, iterator());
  }

  public final boolean isInvalidated () {

    // Since && binds tighter than ||, this is true when any ancestor is invalidated, or when this
    // set once held references and none is valid now.
    return (m_parent != null && m_parent.isInvalidated()) || isEmpty() && m_count > 0;
  }

  public final boolean isVirtuallyDecorated (BaseContext context) {
    return m_queriable == context.getVirtualQueriable();
  }

  public final Iterator<MetaReference> orderedIterator () {

    Iterator<MetaReference> iterator;
    int size = m_isValid.count();

    // Zero or one valid reference needs no sorting, so the plain slot iterator is used.
    if (size > 1) {

      if (m_ordered == null) {

        int k = -1;
        m_ordered = new MetaReference[size];

        for (int i = 0 ; i < m_count ; i++) {

          if (m_isValid.test(i)) {
            // Starts k at -1 and pre-increments, so valid entries fill the array from index 0; the
            // k++ afterward turns the last index into a count.
            m_ordered[++k] = m_references[i];
          }
        }

        k++;
        assert k == size : "MetaReferenceSet::orderedIterator(): valid set is not complete.";
        Arrays.sort(m_ordered);
      }

      iterator = new ArrayIterator(m_ordered);
    }
    else {
      iterator = iterator();
    }

    return iterator;
  }

  public boolean isSameDataModel (MetaReferenceSet other) {
    // Requires a queriable, requires this set (not the other) to be unconstructed, and compares
    // queriables by identity.
    return m_queriable != null && ! m_isConstructed && (m_queriable == other.m_queriable);
  }

  protected boolean hasEmptyRoot () {

    MetaReferenceSet set;

    // Walks parents until it reaches EMPTY or runs out; only chains built on EMPTY end there.
    for (set = this ; set != null && set != EMPTY ; set = set.getParent()) {
      ;
    }

    return set == EMPTY;
  }

  public boolean isAncestorOf (MetaReferenceSet other) {

    MetaReferenceSet set;
    boolean result = false;

    // For a compound set, every member must descend from this one, except members whose chain ends
    // at EMPTY, which are skipped.
    if (other.isCompound()) {

      CompoundMetaReferenceSet composition = (CompoundMetaReferenceSet)other;
      MetaReferenceSet candidate;
      int n = composition.getCount();

      result = true;

      for (int i = 0 ; i < n ; i++) {

        candidate = composition.getReferenceSet(i);

        if (! candidate.hasEmptyRoot() && ! isAncestorOf(candidate)) {
          result = false;
          break;
        }
      }
    }
    else {

      set = other;

      // Compares each set on the chain with content equality, so a set counts as its own ancestor,
      // and so does an equal one.
      while (! result && set != null) {

        if (this.equals(set)) {
          result = true;
        }
        else {
          set = set.m_parent;
        }
      }
    }

    return result;
  }

  public final MetaReferenceSet findCommonAncestor (MetaReference reference) {
    return findCommonAncestor(reference.getReferenceSet());
  }

  public final MetaReferenceSet findCommonAncestor (MetaReferenceSet other) {

    MetaReferenceSet result = null;
    MetaReferenceSet set = this, otherSet = other.m_parent;

    // For each set from this one upward, scans the other set's ancestors starting at its parent,
    // so the other set itself never matches. For example, A and B that share parent R give R once
    // the outer loop reaches R.
    for ( ; set != null ; set = set.m_parent, otherSet = other.m_parent) {

      while (otherSet != null) {

        if (otherSet == set) {

          result = set;
          break;
        }
        else {
          otherSet = otherSet.m_parent;
        }
      }

      if (result != null) {
        break;
      }
    }

    return result;
  }

  public final MetaReferenceSet markAsConstructed () {

    m_isConstructed = true;
    return this;
  }

  public final boolean isConstructed () {
    return m_isConstructed;
  }

  public final void enableGenericTracking () {

    if (m_genericDecoration == null) {
      m_genericDecoration = new GenericDecoration(StaticContext.getInstance().getVirtualQueriable());
    }
  }

  public final boolean isGenericTrackingEnabled () {
    return m_genericDecoration != null;
  }

  public final void decorateGeneric (Step step) throws TLException {
    // Callers must enable generic tracking first, since the decoration is null until then.
    m_genericDecoration.decorate(step);
  }

  public final void markGenericActive (boolean active) {
    m_genericDecoration.markActive(active);
  }

  public final boolean isGenericActive () {
    return m_genericDecoration != null && m_genericDecoration.isActive();
  }

  public final MetaReferenceSet getParent () {
    return m_parent;
  }

  public final MetaReferenceSet addRoot () {
    return add(new MetaReference(SchemaDefinition.PSEUDO_ROOT));
  }

  public final SchemaDefinition getSchemaDefinition () {
    return m_schemaDefinition;
  }

  public void markInvalidationSet (InvalidationSet invalid, MetaReference reference) {

    // Finds the slot by object identity, valid or not; if the reference is absent, nothing is
    // marked.
    for (int i = 0 ; i < m_count ; i++) {
      if (reference == m_references[i]) {
        invalid.set(i);
        return;
      }
    }
  }

  public void unmarkInvalidationSet (InvalidationSet invalid, MetaReference reference) {

    for (int i = 0 ; i < m_count ; i++) {
      if (reference == m_references[i]) {
        invalid.unset(i);
        return;
      }
    }

    assert false : "If the meta reference passed in is not in this set, we have a problem.";
  }

  public MetaReferenceSet add (MetaReference reference) {

    // Grows the array before searching, so the append below always has room.
    ensureCapacity();

    // check to see if we already have the node, we just might not set it
    //as not invalid.
    for (int i = 0 ; i < m_count ; i++) {

      // Re-adding the same object marks its old slot valid again instead of taking a new slot. The
      // match is by identity, not equals.
      if (m_references[i] == reference) {

        m_isValid.set(i);
        reference.setReferenceSet(this);
        return this;
      }
    }

    //it seems we don't have that node... let's add it
    m_isValid.set(m_count);
    m_references[m_count] = reference;
    m_count++;
    reference.setReferenceSet(this);

    return this;
  }

  // Invalidates the meta references at the indexes in the given set.
  public void invalidate (InvalidationSet invalid) {

    BitVector.Iterator iterator = invalid.iterator();
    int index;

    while ((index = iterator.next()) != -1)
    {
      // Each reference invalidates itself only if its count is zero, so slots still in use stay
      // valid.
      m_references[index].invalidate();
    }
  }

  // This ontly removes the specified reference from the set...
  // it should be called when the reference has a zero reference count
  // during an invalidate() call.
  public void remove (MetaReference reference) {

    for (int i = 0 ; i < m_count ; i++) {

      if (reference == m_references[i]) {

        // The slot keeps its reference and m_count is unchanged; only the valid bit and the
        // back-pointer are cleared.
        m_isValid.unset(i);
        // To make sure that we loose the cycle.
        m_references[i].setReferenceSet(null);
        return;
      }
    }

    // If we couldn't find it, something isn't working correctly.
    assert false : "If the meta reference passed in is not in this set, we have a problem.";
  }

  public boolean isEmpty () {
    // The set is empty when the bit vector has no set bit, whatever m_count says.
    return (m_isValid.iterator().next() == -1);
  }

  // This is not necessarily how many bits there are in the set, but
  // rather how many valid bits there are in the set.  Hence, it
  // could be incorrect for a compound case.
  public int size () {

    int size = 0;
    BitVector.Iterator iterator = m_isValid.iterator();

    while ( iterator.next() != -1) {
      size++;
    }

    return size;
  }

  public Iterator<MetaReference> iterator () {
    return new ReferenceIterator();
  }

  // this method is used to turn something like:
  // (out: top) /* (out: top) to (null) /*
  // into (null) /*
  public void clean () {

    for (int i = 0 ; i < m_count ; i++) {

      // Checks every used slot, valid or not, so calling this again repeats the clear on the same
      // pseudo-root references.
      if (m_references[i].getMetaNode() == SchemaDefinition.PSEUDO_ROOT) {

        m_isValid.unset(i);
        m_references[i].clear(); // Idempotent... I think.
      }
    }
  }

  public boolean isInitialSet () {
    // Looks only at slot 0 and the slot count, not at validity.
    return m_count == 1 && m_references[0].getMetaNode() == SchemaDefinition.PSEUDO_ROOT;
  }

  public BitVector asBitVector () {

    BitVector result = new BitVector();
    int handle;

    // While generic tracking is active, the whole set collapses to the single generic handle bit.
    if (isGenericActive()) {

      handle = m_genericDecoration.getGenericHandle();
      result.set(handle);
    }
    else {

      for (int i = 0 ; i < m_count ; i++) {

        if (m_isValid.test(i)) {

          handle = m_references[i].getMetaNode().getHandle();
          result.set(handle);
        }
      }
    }

    return result;
  }

  public final long estimateTotalSize (QueryRuntime runtime) {

    // Statistics are discovered lazily, once they succeed. If the queriable lacks the feature or
    // discovery throws, the field stays null, the rough estimate is used, and the next call tries
    // again.
    if (m_collectionStatistics == null && m_queriable != null) {

      if (XQueryFeatureSupport.isFullySupported(m_queriable, XQueryFeatures.COLLECTION_STATISTICS, null, null)) {

        try {
          m_collectionStatistics = (CollectionStatistics)m_queriable.discover(XQueryFeatures.COLLECTION_STATISTICS);
        }
        catch (TLException e) {
          ; // no stats for you!
        }
      }
    }

    return m_collectionStatistics != null ? estimateExactTotalSize(runtime) : estimateRoughTotalSize();
  }

  public final GenericDecoration getGenericDecoration () {
    return m_genericDecoration;
  }

  public boolean contains (MetaReference reference) {

    MetaNode node = reference.getMetaNode();

    for (int i = 0 ; i < m_count ; i++) {

      // Matches by meta node identity among valid slots, so a different reference to the same node
      // counts as contained.
      if (m_isValid.test(i) && m_references[i].getMetaNode() == node) {
        return true;
      }
    }

    return false;
  }

  public final MetaReference find (MetaReference reference) {

    MetaReference result = null;
    MetaReference candidate;
    int handle = reference.getMetaNode().getHandle();

    for (int i = 0 ; i < m_count ; i++) {

      if (m_isValid.test(i)) {

        candidate = m_references[i];

        // Matches by meta node handle and returns the first valid hit, or null.
        if (candidate.getMetaNode().getHandle() == handle) {

          result = candidate;
          break;
        }
      }
    }

    return result;
  }

  public boolean equals (MetaReferenceSet other) {

    boolean result = false;

    // Requires the same schema definition object and the same number of valid references, then
    // checks that each valid node of this set is contained in the other.
    if (m_schemaDefinition == other.m_schemaDefinition &&
        getCount() == other.getCount()) {
      // this is actually a more complicated check where the reference is pulled out of the bit set
      // and then verified as present in other
      result = true;

      for (int i = 0 ; result && i < m_count ; i++) {

        if (m_isValid.test(i)) {

          if (! other.contains(m_references[i])) {
            result = false;
          }
        }
      }
    }

    return result;
  }

  public CharArrayReference toString (UnsyncStringBuffer buffer) {

    if (buffer == null) {
      buffer = new UnsyncStringBuffer();
    }

    // Writes handles in sorted order, separated by spaces, such as "3 7", then drops the trailing
    // space.
    for (Iterator iterator = orderedIterator() ; iterator.hasNext() ; ) {

      buffer.append(((MetaReference)iterator.next()).getHandle());
      buffer.append(' ');
    }

    if (buffer.length() > 0) {
      buffer.deleteLastChar();
    }

    return buffer;
  }

  public boolean equals (Object other) {
    return other instanceof MetaReferenceSet && equals((MetaReferenceSet)other);
  }

  // Allow the internal array to grow
  private void ensureCapacity() {

    // Grows one step early: a four-slot array doubles to eight when m_count is 3, before the
    // fourth reference is stored.
    if (m_count + 1 >= m_references.length) {

      MetaReference[] old = m_references;
      m_references = new MetaReference[m_references.length << 1]; // Make it twice the size
      System.arraycopy(old, 0, m_references, 0, old.length);
    }
  }

  protected int getCount() {
    // Counts valid bits, which can be smaller than m_count once references are removed.
    return m_isValid.count();
  }

  public void incrementRefs() {

    MetaReference item;

    // Only valid references have their counts raised; decrementRefs mirrors this.
    for (Iterator iterator = iterator() ; iterator.hasNext() ; ) {
      item = (MetaReference)iterator.next();
      item.incrementRefCount();
    }
  }

  public void decrementRefs() {

    MetaReference item;

    for (Iterator iterator = iterator() ; iterator.hasNext() ; ) {
      item = (MetaReference)iterator.next();
      item.decrementRefCount();
    }
  }

  public void prune() {

    MetaReference item;

    for (Iterator iterator = iterator() ; iterator.hasNext() ; ) {
      item = (MetaReference)iterator.next();
      // References with a zero count leave this set and release their parents; the others stay.
      item.invalidate();
    }
  }

  public static void prune (int lag, Stack<MetaReferenceSet> stack) {

    // Pops and prunes the sets above the lag. For example, a stack of 5 with lag 2 prunes the top
    // 3, and a lag at or above the size prunes nothing.
    for (int k = stack.getSize() - lag ; k > 0 ; k--) {

      MetaReferenceSet set = stack.pop();
      set.prune();
    }
  }

  public final long estimateExactTotalSize (QueryRuntime runtime) {

    assert m_queriable != null : "MetaReferenceSet::estimateExactTotalSize(): no queriable to work with!";
    assert m_collectionStatistics != null : "MetaReferenceSet::estimateExactTotalSize(): no collection statistics to work with!";

    if (m_count == 0) {
      return 0;
    }
    else if (m_count == 1 &&m_references[0].getMetaNode().getNodeType() == Node.DOCUMENT_NODE) {
      return m_queriable.isDocument(runtime) ? 1 : getExactDocumentCount(runtime);
    }
    else {

      MetaNode node;
      long sum = 0;

      // Sums every slot used so far; each term may be Long.MAX_VALUE when the statistics cannot
      // answer.
      for (int i = 0 ; i < m_count ; i++) {

        node = m_references[i].getMetaNode();

        if (node.getNodeType() == Node.DOCUMENT_NODE) {
          sum += m_queriable.isDocument(runtime) ? 1 : getExactDocumentCount(runtime);
        }
        else {
          sum += getExactNodeCount(runtime, node.getHandle());
        }

        // Adding to a Long.MAX_VALUE term wraps negative, so the sum is capped there. For example,
        // 5 plus Long.MAX_VALUE becomes Long.MAX_VALUE.
        if (sum < 0) {
          // result is out of range; weve overflowed!
          sum = Long.MAX_VALUE;
          break;
        }
      }

      return sum;
    }
  }

  public final long getExactDocumentCount (QueryRuntime runtime) {

    // Long.MAX_VALUE stands for an unknown count and remains the result when the feature is
    // unsupported or the lookup throws.
    long result = Long.MAX_VALUE;

    try {

      if (XQueryFeatureSupport.isFullySupported(m_queriable, XQueryFeatures.COLLECTION_STATISTICS, XQueryFeatures.DOCUMENT_COUNT, null)) {
        result = m_collectionStatistics.getDocumentCount(runtime, false);
      }
    }
    catch (TLException e) {
      ; // do nothing, the result is already default
    }

    return result;
  }

  public final long getExactNodeCount (QueryRuntime runtime, int handle) {

    long result = Long.MAX_VALUE;

    try {

      // Support is checked against a field set that holds just this handle, so a source may
      // support node counts for some handles and not others.
      if (XQueryFeatureSupport.isFullySupported(m_queriable,
                                                XQueryFeatures.COLLECTION_STATISTICS,
                                                XQueryFeatures.ESTIMATE_NODE_COUNT,
                                                getCountSet(handle))) {

        result = m_collectionStatistics.getNodeCount(runtime, handle);
      }
    }
    catch (TLException e) {
      ; // do nothing, the result is already default
    }

    return result;
  }

  public final int getQueriableIndex () {
    return m_queriableIndex;
  }

  private long estimateRoughTotalSize () {

    // Without statistics the only exact answers are 0 for no slots and 1 for a single document
    // reference; anything else is unbounded.
    long result = Long.MAX_VALUE;

    if (m_count == 0) {
      result = 0;
    }
    else if (m_count == 1) {

      // a single document node counts as exactly one
      if (m_references[0].getMetaNode().getNodeType() == Node.DOCUMENT_NODE) {
        result = 1;
      }
    }

    return result;
  }

  private FieldSet getCountSet (int handle) {

    // Reuses one field set, cleared on each call, so the returned object is only good until the
    // next call.
    if (m_countSet == null) {
      m_countSet = new FieldSet(m_queriableIndex, m_queriable, NullIterator.getInstance());
    }
    else {
      m_countSet.clear();
    }

    m_countSet.include(0, handle);

    return m_countSet;
  }

  public final class ReferenceIterator implements Iterator<MetaReference> {

    private int m_index = 0;

    public boolean hasNext () {

      // Skips invalid slots, stopping at m_count, so hasNext is true only when a valid reference
      // remains.
      if (! m_isValid.test(m_index)) {

        do {

          if (m_index < m_count) {
            m_index++;
          }
          else {
            break;
          }
        }
        while (! m_isValid.test(m_index));
      }

      return m_index < m_count;
    }

    public MetaReference next () {

      // Does the same skip as hasNext, so next also works when hasNext was not called first.
      if (! m_isValid.test(m_index)) {

        do {

          if (m_index < m_count) {
            m_index++;
          }
          else {
            break;
          }
        }
        while (! m_isValid.test(m_index));
      }

      // Returns null past the end instead of throwing, and otherwise moves past the returned slot.
      MetaReference reference = m_isValid.test(m_index) ? m_references[m_index++] : null ;

      return reference;
    }

    public void remove () {
      // should never be called
      assert false : "Should not be called.";
    }
  }
}
