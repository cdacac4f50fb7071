/*
 * Forms a tree of references to schema meta nodes. Each reference holds an optional parent, the
 * meta node it points to, an optional context node, a set of children, a reference count and a
 * back-pointer to the MetaReferenceSet that holds it. Children are registered with add and dropped
 * with release. When the count reaches zero, invalidate removes the reference from its set and
 * releases it from its parent, which can cascade up the chain. Equality and hashing depend only on
 * the meta node.
 */
package com.drabenix.xquery.compile;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.MetaNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MetaReference implements Comparable {

  private MetaReference m_parent;
  private MetaNode m_reference;
  private MetaNode m_context;
  private Set<MetaReference> m_children;
  /**
   * Changed by add, release, clear and the explicit increment and decrement calls, so it can
   * differ from the number of children that getReferenceCount reports.
   */
  private int m_refCount;

  // Maintaining a pointer to the set puts this set into a cycle.
  // However, the other pointers are also cycles, up to the root meta
  // referene, so its not all that significant.
  private MetaReferenceSet m_referenceSet = null;

  public MetaReference (MetaReference parent, MetaNode reference, MetaNode context) {

    m_parent = parent;
    m_reference = reference;

    m_children = new HashSet<MetaReference>();

    m_context = context;

    m_refCount = 0;
  }

  public MetaReference (MetaNode reference) {
    this(null, reference, null);
  }

  public MetaReference (MetaReference parent, MetaNode reference) {
    this(parent, reference, null);
  }

  /**
   * Orders by the raw meta node handle, and breaks ties by the parents' meta node handles when
   * both references have a parent. For example, handles 7 and 4 give 3, so the first sorts after
   * the second.
   */
  public final int compareTo (Object other) {

    MetaReference reference = (MetaReference)other;
    int comparison = -1;

    comparison = m_reference.getHandle() - reference.m_reference.getHandle();

    if (comparison == 0 && m_parent != null && reference.m_parent != null) {
      comparison = m_parent.m_reference.getHandle() - reference.m_parent.m_reference.getHandle();
    }

    return comparison;
  }

  /**
   * Returns the nearest ancestor that the other set contains, matched by meta node. Only if no
   * ancestor matches does it fall back to this reference itself, and it returns null when neither
   * is contained.
   */
  public final MetaReference correlateTo (MetaReferenceSet other) {

    MetaReference parent = m_parent;

    while (parent != null && ! other.contains(parent)) {
      parent = parent.m_parent;
    }

    if (parent == null && other.contains(this)) {
      parent = this;
    }

    return parent;
  }

  public final int getHandle () {

    int handle = 0;

    // When this reference and its parent both sit in sets with active generic tracking, it reports
    // the set's shared generic handle instead of its meta node's handle.
    if (m_parent != null &&
        m_parent.m_referenceSet != null &&
        m_referenceSet.isGenericActive() &&
        m_parent.m_referenceSet.isGenericActive()) {

      handle = m_referenceSet.getGenericDecoration().getGenericHandle();
    }
    else {

      handle = m_reference.getHandle();
    }

    return handle;
  }

  public final int getParentHandle () {

    int handle = 0;

    if (m_parent != null) {
      handle = m_parent.getHandle();
    }

    return handle;
  }

  public final int getContextHandle () {
    // Returns 0 when there is no context node.
    return m_context != null ? m_context.getHandle() : 0;
  }

  protected final MetaReferenceSet getReferenceSet () {
    return m_referenceSet;
  }

  protected final void setReferenceSet (MetaReferenceSet set) {
    m_referenceSet = set;
  }

  public final MetaReference getParent () {
    return m_parent;
  }

  public final Iterator<MetaReference> getReferences () {
    return m_children.iterator();
  }

  public final MetaNode getMetaNode () {
    return m_reference;
  }

  public final MetaNode getContext () {
    return m_context;
  }

  /**
   * The count rises on every call, even when the child set already holds an equal child, since
   * children compare by meta node.
   */
  public final void add (MetaReference descendant) {
    m_children.add(descendant);
    m_refCount++;
  }

  public final void release (MetaReference descendant) {
    m_children.remove(descendant);
    m_refCount--;

    // Reaching zero triggers invalidate, which removes this reference from its set and releases it
    // from its own parent, so a chain can collapse upward.
    if (m_refCount == 0) {
      invalidate();
    }
  }

  public final int getReferenceCount () {
    return m_children.size();
  }

  public final void invalidate () {

    // A reference that still has a positive count is left untouched.
    if (m_refCount == 0) {

      if (m_referenceSet != null) {
        m_referenceSet.remove(this);
      }

      if (m_parent != null) {
        m_parent.release(this);
      }
    }
  }

  public void clear () {

    // Each child is removed from its own set, then the count drops by the number of children. This
    // reference itself is not invalidated, even if the count reaches zero.
    Iterator iterator = m_children.iterator();

    while (iterator.hasNext()) {
      MetaReference child = (MetaReference)iterator.next();
      child.getReferenceSet().remove(child);
    }

    m_refCount -= m_children.size();
    m_children.clear();
  }

  public boolean equals (Object other) {
    // Two references are equal when their meta nodes are equal, whatever their parents or context.
    return other instanceof MetaReference && ((MetaReference)other).getMetaNode().equals(m_reference);
  }

  public final int hashCode () {

    QName name = m_reference.getName();

    // Hashes the meta node's name, or 0 when it has none.
    return name != null ? name.hashCode() : 0;
  }

  public String toString () {

    String result = null;

    if (m_reference != null) {

      if (m_parent != null) {
        // Builds a path by recursing through the parents, such as root/a/b.
        result = m_parent.toString() + "/" + m_reference.toString();
      }
      else {
        result = m_reference.toString();
      }
    }
    else {
      result = "<null>";
    }

    return result;
  }

  public void decrementRefCount() {
    // Unlike release, the raw counter changes never trigger invalidation.
    m_refCount--;
  }

  public void incrementRefCount() {
    m_refCount++;
  }

}
