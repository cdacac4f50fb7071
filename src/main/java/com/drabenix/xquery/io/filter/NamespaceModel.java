/*
 * Tracks which namespace declarations are in scope while a stream of nodes is read. add appends
 * each declaration to an array, pushes its index on a scope stack and sets its bit in m_inScope.
 * unscope pops and clears the entries declared at or below a depth. getContext wraps an element
 * with a copy of the current bits, and its store writes the element followed by every namespace in
 * that copy.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.IntStack;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.MappedNamespace;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** A model of the in scope <code>Namespace</code> declarations for a node. */
public class NamespaceModel {
  protected Namespace[] m_namespaces;
  protected int m_count;
  protected IntStack m_scope;
  protected BitVector m_inScope;
  private static final int DEFAULT_BUFFER_SIZE = 4;


  NamespaceModel(QueryRuntime queryRuntime) {
    assert queryRuntime != null : "NamespaceModel(): queryRuntime is null.";
    m_namespaces = null;
    m_count = 0;
    m_scope = new IntStack();
    m_inScope = new BitVector();

    // The xml prefix is declared at depth -1, so unscope never removes it for any depth of 0 or
    // more.
    add(new Namespace(
      null, SimpleNodeId.ROOT, 0, 0, Namespaces.XML_PREFIX, Namespaces.XML_URI,
      -1));
  }


  void add(Namespace namespace) {
    assert namespace != null : "NamespaceModel::add(): namespace is null.";

    if (m_namespaces == null) {
      m_namespaces = new Namespace[DEFAULT_BUFFER_SIZE];
    }
    else if (m_namespaces.length == m_count) {
      Namespace[] newNamespaces = new Namespace[m_count+DEFAULT_BUFFER_SIZE];
      System.arraycopy(m_namespaces, 0, newNamespaces, 0, m_count);
      m_namespaces = newNamespaces;
    }

    m_namespaces[m_count] = namespace;
    m_scope.push(m_count);
    m_inScope.set(m_count);
    m_count++;
  }


  /**
   * Pops entries whose depth is at least depth and stops at the first shallower one; with entries
   * at depths -1, 1 and 2, unscope(2) clears only the depth-2 bit.
   */
  void unscope(int depth) {
    while (!m_scope.isEmpty()) {
      int idx = m_scope.peek(); // Namespace array index.
      if (m_namespaces[idx].getDepth() < depth) {
        break;
      }

      m_inScope.unset(m_scope.pop());
    }
  }


  Node getContext(Node node) {
    // The node must be an Element, or the cast throws ClassCastException.
    return new BoundNamespaces((Element)node, m_inScope.copy());
  }


  protected void seed(PrefixMapping mapping) {
    assert mapping != null;

    // Keep track of which prefixes we've already stored.
    Set<CharArrayReference> stored =
      new HashSet<CharArrayReference>();

    for (Iterator iterator = mapping.iterator(); iterator.hasNext(); ) {
      MappedNamespace mappedNs = (MappedNamespace)iterator.next();
      CharArrayReference prefix = mappedNs.getPrefix();

      // Only global, non-system-mapped prefixes are added, and a prefix mapped twice gets one
      // declaration, from the first mapping the iterator returns.
      if (mappedNs.isGlobal() && !mappedNs.isSystemMapped() &&
          !stored.contains(prefix)) {

        add(new Namespace(null, SimpleNodeId.ROOT, 0, 0, prefix,
          mappedNs.getNamespaceURI(), -1));
        stored.add(prefix);
      }
    }
  }


  /**
   * A representation of an <code>Element</code>'s in scope
   * <code>Namespace</code>s that serializes them.
   */
  final class BoundNamespaces extends Element {
    protected BitVector m_included;


    public BoundNamespaces(Element parent, BitVector included) {
      super(parent);
      m_included = included;
    }


    /** @see Node#store(CachedStorageState, OutputSequence, int) */
    public final void store(CachedStorageState state, OutputSequence sequence,
      int baseDepth) throws TLException {

      // Store the element itself.
      super.store(state, sequence, baseDepth - getDepth());

      BitVector.Iterator iterator = m_included.iterator();
      for (int i = iterator.next(); i >= 0; i = iterator.next()) {
        assert i < NamespaceModel.this.m_count &&
          NamespaceModel.this.m_namespaces[i] != null :
          "NavigateNamespaceQueue::storeAll(): namespaces invalid.";

        // Namespaces are stored one level below baseDepth, in ascending array index, which is the
        // order in which they were added.
        NamespaceModel.this.m_namespaces[i].storeAtDepth(sequence, baseDepth+1);
      }
    }
  }
}
