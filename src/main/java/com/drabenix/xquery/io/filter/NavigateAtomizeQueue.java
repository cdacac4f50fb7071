package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.AtomicList;
import com.drabenix.xquery.QueryRuntime;

/**
 * Queue that turns incoming nodes into atomized text or atomic values, holding back nodes whose
 * extent is still open until the mediator finishes them.
 */
public class NavigateAtomizeQueue extends AbstractNodeQueue {

  protected Node m_currentNode;
  private final boolean m_isEmptyEmpty;
  private Node m_list;

  public NavigateAtomizeQueue(final QueryRuntime runtime,
      final QueueMediator synchro, final boolean ordered, final boolean isEmptyEmpty) {
    super(runtime, synchro, ordered, false);
    this.m_isEmptyEmpty = isEmptyEmpty;
  }

  @Override
  public Node next(final Context context, final boolean peek) throws TLException {
    // Cleared first so a null return also leaves no stale current node for storeAll or
    // isOnlyContainer.
    m_currentNode = null;
    while (m_currentNode == null) {
      // Always waits for the node (as NavigateContentQueue does): on the self axis the parent's
      // context may be queued before the producer has queued this node.
      Node next = super.next(context, false);
      if (next == null) {
        break;
      }
      // An INFINITE_SPAN extent means the node's end has not been seen yet; wait while the
      // mediator is still active.
      while ((next.m_extent == Node.INFINITE_SPAN) && m_synchro.isActive()) {
        m_synchro.waitUntilComplete(this, next);
      }
      // Incomplete nodes are skipped, so the loop only stops on a complete node or an exhausted
      // queue.
      if (next.isComplete()) {
        m_currentNode = next;
      }
    }
    return m_currentNode;
  }

  @Override
  public void addContext(final Node node) {

    // Push the previous context onto the recursive reference stack.
    if (m_last != null) {
      if (m_recursiveStack == null) {
        m_recursiveStack = new Stack<Node>();
      }
      // The previous context stays open while a new one starts, so later atomizable content must
      // be merged into it as well.
      m_last.m_isRecursive = true;
      m_recursiveStack.push(m_last);
    }
    // Store next node.
    if (node.hasListType()) {
      // if list, we need to store it for atomization
      m_list = node;
      // if atomizable we add it
      if (node.isAtomizable()) {
        this.add(node);
      }
    } else if (node.isAtomizationRoot() || (node.getNodeType() != 1)) {
      // A node other than an element (attribute, text, comment ...) handed on as a context node is
      // an item of its own, at any depth.
      Node contextNode;
      // Store next node.
      switch (node.getNodeType()) {
        // Node type codes are taken as given; these four get a fresh text node that accumulates
        // their atomized value.
        case 1:
        case 3:
        case 4:
        case 9:
          // Create text node.
          m_last = new Text(node, CharArrayReference.NULL_REFERENCE, node.getDepth());
          // Atomize if required and possible.
          if (node.isAtomizable()) {
            // merge may return a new node when the text node is shared, so the result must replace
            // m_last.
            m_last = m_last.merge(node);
          }
          contextNode = m_last;
          break;
        case 2:
        case 7:
        case 8:
          // Falls through on purpose so these types are also queued as the context node.
          m_last = node;
        case 16:
          contextNode = node;
          break;
        // Any other type is tracked neither as m_last nor queued.
        default:
          contextNode = null;
      }
      // Add node itself
      if (contextNode != null) {
        // Queue the context node.
        super.add(contextNode, true);
      }
    }
  }

  @Override
  public void add(final Node node) {
    if (node.isAtomizable()) {
      // Every open recursive context also receives this content; replace is needed because merge
      // may return a different node.
      if (m_recursiveStack != null) {
        final int size = m_recursiveStack.getSize();
        for (int i = 0; i < size; i++) {
          m_recursiveStack.replace(i, m_recursiveStack.peek(i).merge(node));
        }
      }
      // A pending list value is expanded into one atomic value per item, all sharing the node's id
      // and counter, then cleared so it is used once.
      if (m_list != null) {
        final AtomicList value = m_list.getAtomicList();
        final int n = value.getItemCount();
        for (int i = 0; i < n; i++) {
          super.add(new AtomicValue(null, node.getSimpleNodeId(), node.getCounter(), value
              .getItemAt(i)));
        }
        m_list = null;
      } else if (m_last != null) {
        m_last = m_last.merge(node);
      }
    }
    // The incoming node is always released here, whether or not it was merged or queued.
    node.release();
  }

  public final void storeAll(final Node node, final CachedStorageState system,
      final OutputSequence outputSequence, final int decrement) throws TLException {
    // Only valid after next has returned a node.
    assert m_currentNode != null : "NavigateAtomizeQueue::storeAll(): m_currentNode is null.";
    m_currentNode.store(system, outputSequence, decrement);
  }

  @Override
  public void end(final int counter, final int depth) {
    // Captured before super.end, which may change m_last.
    final Node last = m_last;
    // When m_isEmptyEmpty is set, completion is left to other paths instead of being forced here.
    if (!m_isEmptyEmpty && (m_last != null) && (m_last.getDepth() >= depth)) {
      m_last.setIsComplete(true);
    }
    super.end(counter, depth);
    if (last != null) {
      // Extent is the counter distance to the end, e.g. start 10 and end 17 gives 7.
      last.m_extent = counter - last.m_counter;
    }
  }

  @Override
  public boolean isOnlyContainer(final int id, final int deltaDepth, final boolean isAttribute)
      throws TLException {
    // Without a recursive current node no following node can contain id.
    if ((m_currentNode == null) || !m_currentNode.m_isRecursive) {
      return true;
    }
    int i = 1;
    Node node = m_nodes[m_modulo.mod(m_current + i)];
    while ((node != null) && (node.m_counter <= id)) {
      final int delta = id - node.m_counter;
      // id equals a node's own start, so it counts as only a container just for attributes.
      if (delta == 0) {
        return isAttribute;
      }
      // id lies inside that node's extent, so something else contains it.
      if (delta < node.m_extent) {
        return false;
      }
      node = m_nodes[m_modulo.mod(m_current + ++i)];
    }
    return true;
  }
}
