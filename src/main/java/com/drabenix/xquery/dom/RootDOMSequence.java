package com.drabenix.xquery.dom;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.generic.GenericSchemaDefinition;

import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * Runs the inherited step sequence once per root, in order, moving to the next root whenever the
 * current one yields no more matches.
 */
public class RootDOMSequence extends DOMInputSequence {
  // Object constants
  private static final int BLOCK_ALLOCATION_SIZE = 16;

  // Stored values
  private Node[] m_roots;
  private int m_rootCount;

  // Transient values
  private int m_index;
  private boolean m_isDirty;

  // Constructors
  public RootDOMSequence(QueryRuntime queryRuntime, GenericSchemaDefinition schemaDefinition) {
    super(queryRuntime, schemaDefinition);

    // Initialize members
    m_isDirty = true;
  }

  public RootDOMSequence(QueryRuntime queryRuntime, GenericSchemaDefinition schemaDefinition, Node[] roots) {
    this(queryRuntime, schemaDefinition);

    // Bind iterator to roots
    bind(roots);
  }

  // RootDOMSequence methods
  public final void bind(Node root) {
    // Bind root
    bind(new Node[] {root });
  }

  public final void bind(Node[] roots) {
    // Initialize members
    m_roots = roots;
    // Uses the caller's array without copying, so later changes to it are visible here.
    m_rootCount = m_roots.length;
    m_index = 0;
    m_isDirty = true;
  }

  public final void bind(Iterator<Node> iterator) {
    // Validate input
    assert iterator != null : "RootDOMSequence::bind(): iterator is null.";

    // Initialize members
    m_rootCount = 0;
    m_index = 0;
    m_isDirty = true;

    // Consume iterator
    if (m_roots == null) {
      // Reuses the existing array across rebinds; slots past m_rootCount may still hold nodes from
      // an earlier bind.
      m_roots = new Node[BLOCK_ALLOCATION_SIZE];
    }
    while (iterator.hasNext()) {
      // Grow array if necessary
      if (m_rootCount == m_roots.length) {
        Node[] temp;

        // Resize array
        temp = new Node[m_rootCount + BLOCK_ALLOCATION_SIZE];
        System.arraycopy(m_roots, 0, temp, 0, m_rootCount);
        m_roots = temp;
      }

      // Set node
      m_roots[m_rootCount] = iterator.next();
      m_rootCount++;
    }
  }

  // InputSequence interface methods

  /**
   * @see InputSequence#reset
   */
  public void reset() {
    // Reset members
    m_index = 0;
    m_isDirty = true;

    // Call superclass method
    super.reset();
  }

  public final boolean next() throws TLException {
    // Optimization variables
    boolean hasNext;

    // Determine if more roots exist
    hasNext = false;
    // Once every root has been consumed, this returns false until reset rewinds m_index.
    if (m_index == m_rootCount) {
      return hasNext;
    } else {
      // Set context for step operator?
      if (m_isDirty) {
        // The context is set only when moving to a fresh root, so repeated calls on the same root
        // continue its current matches.
        setContext(m_roots[m_index]);
        m_isDirty = false;
      }

      // Set to first match
      hasNext = super.next();

      // Set context to next root in result set
      while (!hasNext && m_index + 1 < m_rootCount) {
        setContext(m_roots[++m_index]);
        setCurrent(null);
        hasNext = super.next();
      }

      // With no steps each root yields exactly one item, so the index advances after every match;
      // otherwise it advances only once a root is exhausted.
      if (m_stepCount == 0 || !hasNext) {
        // Advance index and set dirty bit
        m_index++;
        m_isDirty = true;
      }
    }

    // End of method
    return hasNext;
  }

  public void includeMetaNode(int type, int mode) throws TLException {
    // Meta-node requests with mode 0 are dropped here rather than forwarded.
    if (mode != 0) {
      super.includeMetaNode(type, mode);
    }
  }

  // Class constants
  public static final ClassInfo CLASS               = new ClassInfo(RootDOMSequence.class);
  public static final ConstructorInfo CONSTRUCTOR   = new ConstructorInfo(CLASS, new Class[] {QueryRuntime.class, GenericSchemaDefinition.class});
  public static final MethodInfo BIND_ITERATOR      = new MethodInfo(CLASS, "bind", Iterator.class, void.class);
  public static final MethodInfo BIND_NODE          = new MethodInfo(CLASS, "bind", Node.class,     void.class);
  public static final MethodInfo BIND_NODES         = new MethodInfo(CLASS, "bind", Node[].class,   void.class);
}
