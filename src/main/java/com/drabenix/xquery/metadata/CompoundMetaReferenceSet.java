package com.drabenix.xquery.metadata;

import com.drabenix.util.NullIterator;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <p>This class represents the set of meta references that refer to MetaNode objects that compile to a set of node types.</p>
 * <p>
 * <code>
 * for $n in something()        
 * let $x := $n/a for 
 * $y in a($b) 
 * let $x := if ( 1 = 2 ) then $n else $b/c 
 * let $c := z() 
 * let $f := if (3 = 4) then $c else ($x,$y,2)
 * count($f)
 * </code>
 * <br>
 * <br>
 * For example, the let statement for $f compiles to a CompoundMetaReferenceSet that has 3 meta reference sets as children:<br>
 * MetaReferenceSet<br>
 * MetaReferenceSet<br>
 * null -- no value was taken from this branch of the CompoundMetaReferenceSet, which references two MetaReferenceSet objects<br>
 * <br>
 * The last meta reference set is null. Depending on where this CompoundMetaReferenceSet is used in the query, it may be
 * ignored, because there is no value to use, so it is treated as an atomic value.<br>
 * <br>
 * For example, if $f is used in the for loop, then there will be no compile error.  However, if $f is used 
 * inside an axis step (e.g. $f/a), then there will be a compile error since no self node is referenced
 * by $f.
 * </p>
 */
public class CompoundMetaReferenceSet extends MetaReferenceSet {

   /**
    * @param count <b>int</b>
    *
    */
   public CompoundMetaReferenceSet(int count) {
      // The array is sized once here; prune only lowers m_count, so slots past m_count keep stale
      // entries and every loop must bound by m_count, not by the array length.
      m_metaReferenceSets = new MetaReferenceSet[count];
      m_count = count;
   }

   /**
    * 
    * @see com.drabenix.xquery.compile.MetaReferenceSet#isAncestorOf(com.drabenix.xquery.compile.MetaReferenceSet)
    */
   public boolean isAncestorOf(MetaReferenceSet other) {
      boolean isAncestorOf = false;
      
      if (other.isCompound()) {
         CompoundMetaReferenceSet otherCompound = ((CompoundMetaReferenceSet) other);

         // Any pair of children that matches is enough: each child of the other set is tried
         // against every child of this one, and both loops stop at the first true.
         for (int i = 0; !isAncestorOf && i < otherCompound.m_count; i++) {
            MetaReferenceSet otherRef = otherCompound.getReferenceSet(i);
            for (int j = 0; !isAncestorOf && j < m_count; j++) {
               // A null child, as left by an atomic branch, is skipped here, as isEmpty, isAllAtomic
               // and the iterator check for null.
               isAncestorOf = m_metaReferenceSets[j] != null && m_metaReferenceSets[j].isAncestorOf(otherRef);
            }
         }
      } else {
         // With a plain other set, this is ancestor of it when any one child is, so an empty
         // compound always answers false.
         for (int i = 0; !isAncestorOf && i < m_count; i++) {
            isAncestorOf = (m_metaReferenceSets[i] != null && m_metaReferenceSets[i].isAncestorOf(other));
         }
      }
      
      return isAncestorOf;
   }

   /**
    * 
    * @see com.drabenix.xquery.compile.MetaReferenceSet#isSameDataModel(com.drabenix.xquery.compile.MetaReferenceSet)
    */
   public boolean isSameDataModel(MetaReferenceSet other) {
      boolean isSameDataModel = false;
      
      if (other.isCompound()) {
         CompoundMetaReferenceSet otherCompound = ((CompoundMetaReferenceSet) other);

         // Same pairing rule as isAncestorOf: one matching child pair from either side is enough
         // to share a data model.
         for (int i = 0; !isSameDataModel && i < otherCompound.m_count; i++) {
            MetaReferenceSet otherRef = otherCompound.getReferenceSet(i);
            for (int j = 0; !isSameDataModel && j < m_count; j++) {
               isSameDataModel = m_metaReferenceSets[j] != null && m_metaReferenceSets[j].isSameDataModel(otherRef);
            }
         }
      } else {
         for (int i = 0; !isSameDataModel && i < m_count; i++) {
            isSameDataModel = (m_metaReferenceSets[i] != null && m_metaReferenceSets[i].isSameDataModel(other));
         }
      }
      
      return isSameDataModel;
   }

   /**
    * 
    * @see com.drabenix.xquery.compile.MetaReferenceSet#isCompound()
    */
   public boolean isCompound() {
      return true;
   }

   /**
    * 
    * @see com.drabenix.xquery.compile.MetaReferenceSet#isEmpty()
    */
   public boolean isEmpty() {
      // A compound with no children counts as empty, since the loop never runs.
      boolean isEmpty = true;
      for (int i = 0; isEmpty && i < m_count; i++) {
         // A null child is an atomic branch with a value, not an empty set, so it makes the whole
         // compound non-empty.
         isEmpty = m_metaReferenceSets[i] != null && m_metaReferenceSets[i].isEmpty();
      }
      return isEmpty;
   }

   /**
    * 
    * @see com.drabenix.xquery.compile.MetaReferenceSet#iterator()
    */
   public Iterator<MetaReference> iterator() { return new MetaReferenceIterator(); }

   /**
    * <p>We can use this compound reference set as a model root only if each meta reference set
    * that makes it up is a model root.</p>
    * 
    * @see com.drabenix.xquery.compile.MetaReferenceSet#isModelRoot()
    */
   public boolean isModelRoot() {
      // A compound with no children counts as a model root, since every one of zero children
      // agrees.
      boolean isModelRoot = true;
      
      for (int i = 0; isModelRoot && i < m_count; i++) {
         isModelRoot = m_metaReferenceSets[i].isModelRoot();
      }
      
      return isModelRoot;
   }

   /**
    * <p>A reference is part of this compound reference if any of the reference sets that make it up
    * matches the reference given.</p>
    * 
    * @see com.drabenix.xquery.compile.MetaReferenceSet#models(com.drabenix.xquery.common.SchemaDefinition)
    */
   public boolean models(SchemaDefinition ref) {
      boolean models = false;
      
      // A compound with no children models nothing.
      for (int i = 0; !models && i < m_count; i++) {
         models = m_metaReferenceSets[i] != null && m_metaReferenceSets[i].models(ref);
      }

      return models;
   }
   
   /**
    * <p>A compound meta reference set is considered to be all atomic if
    * all nodes making up the set are null (meaning atomic values from
    * for, let, or as expression branches of a binary or unary expression).</p>
    * @return <b>boolean</b>
    */
   public final boolean isAllAtomic() {
      // True when every child is null; with zero children it is also true.
      boolean isAllAtomic = true;

      for (int i = 0; isAllAtomic && i < m_count; i++) {
         isAllAtomic = m_metaReferenceSets[i] == null;
      }
      
      return isAllAtomic;
   }

   /**
    * @return <b>int</b>
    */
   public final int getCount() { return m_count; }

   /**
    * @param i <b>int</b>
    *
    * @return <b>MetaReferenceSet</b>
    */
   public final MetaReferenceSet getReferenceSet(int i) { return m_metaReferenceSets[i]; }

   /**
    * @param i <b>int</b>
    * @param ref <b>MetaReferenceSet</b>
    *
    */
   public final void associate(int i, MetaReferenceSet ref) {
      // Indexes past m_count are refused even if the array has room, so a pruned slot cannot be
      // set again.
      assert i >= 0 && i < m_count;
      m_metaReferenceSets[i] = ref;
   }
   
   /**
    * <p>
    * For a given set of MetaNode objects that contributed to a path expression, we may find out that some of those nodes
    * do not belong in the result of that expression.
    * </p>
    * <p>
    * <code>$a/b/(if (1 = 2) then c else d)/e/f</code>
    * </p>
    * <p>
    * When traversing the above expression, we came to the conclusion that /a/b could result in 1 meta node. Then,
    * if (1 = 2) would take any 1 node and result in a single, atomic value. The if then could take the meta node of c (if it
    * were defined). The else could take the meta node of d (if it were defined). However, if (1 = 2) could resolve that 
    * we will indeed take branch a, and so, we prune the d node.
    * </p>
    * @param i index of the reference set to remove
    */
   public final void prune(int i) {
      assert i >= 0 && i < m_count;
      
      // Shifts the tail one slot left to keep children contiguous. Example: count 3, prune(0)
      // moves 2 entries and count becomes 2; the last array slot keeps its old value.
      System.arraycopy(m_metaReferenceSets,i + 1,m_metaReferenceSets,i,m_count - i - 1);
      m_count--;
   }

   /**
    * Iterates over the meta references of all reference sets in turn, skipping null entries.
    */
   private final class MetaReferenceIterator implements Iterator {

      private int m_index = 0;
      /**
       * Built from child 0 at creation, so the iterator reflects m_count as it stood then only for
       * this first child; later children are read as hasNext moves on.
       */
      private Iterator<MetaReference> m_iterator = getIterator(0);

      MetaReferenceIterator() {}

      /**
       * @return <b>boolean</b>
       */
      public final boolean hasNext() {
         boolean hasNext = m_iterator.hasNext();

         // Skips over null or exhausted children until one yields a value or the children run out;
         // m_index only ever grows.
         while (!hasNext && ++m_index < m_count) {
            m_iterator = getIterator(m_index);
            hasNext = m_iterator.hasNext();
         }

         return hasNext;
      }

      /**
       * @return <b>Object</b>
       */
      public final Object next() {
         boolean hasNext = m_iterator.hasNext();

         // Repeats the hasNext walk so next works without a prior hasNext call.
         while (!hasNext && ++m_index < m_count) {
            m_iterator = getIterator(m_index);
            hasNext = m_iterator.hasNext();
         }

         if (hasNext)
            return m_iterator.next();

         throw new NoSuchElementException();
      }

      /**
       * Removal is not supported and silently does nothing.
       */
      public final void remove() {
      }

      private Iterator<MetaReference> getIterator(int i) {
         Iterator<MetaReference> iterator;
         // An index past the end, as for an empty compound, gets an iterator with no elements
         // rather than an error.
         if (i >= m_count) {
            iterator = NullIterator.getInstance();
         } else if (m_metaReferenceSets[i] == null) {
               iterator = NullIterator.getInstance();
            } else {
               iterator = m_metaReferenceSets[i].iterator();
            }

         return iterator;
      }

   }

   private final MetaReferenceSet[] m_metaReferenceSets;
   private int m_count;

}
