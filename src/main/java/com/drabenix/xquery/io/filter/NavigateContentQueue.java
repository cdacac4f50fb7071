/*
 * Queues content nodes and merges partial fragments until each node is complete before it reaches
 * the base queue. Both add and addContext first fold any pending incomplete node into the incoming
 * one. A list-typed node is held in m_list, and the next add expands it into one AtomicValue per
 * list item. next records the dequeued node as m_currentNode, which storeAll and contentAt then
 * store.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.AtomicList;
import com.drabenix.xquery.QueryRuntime;

public class NavigateContentQueue extends AbstractNodeQueue {

  protected Node m_currentNode;
  private Node m_lastIncompleteNode;
  private Node m_list;

  public NavigateContentQueue(final QueryRuntime runtime, final QueueMediator synchro,
      final boolean ordered) {
    super(runtime, synchro, ordered, false);
  }

  /**
   * Stores the current node with its own depth taken off the decrement. Nothing is stored while
   * next has returned null.
   */
  public void storeAll(final Node node, final CachedStorageState system,
      final OutputSequence outputSequence, final int decrement) throws TLException {
    if (m_currentNode != null) {
      m_currentNode.store(system, outputSequence, decrement - m_currentNode.getDepth());
    }
  }

  @Override
  public Node next(final Context context, final boolean peek) throws TLException {
    m_currentNode = super.next(context, false);
    // The text, comment, instruction and attribute nodes queued here have no content.
    if (m_currentNode != null)
      m_currentNode.m_extent = 0;
    return m_currentNode;
  }

  @Override
  protected int getDepth(final Node node) {
    return node.getDepth() - 1;
  }

  @Override
  public void end(final int counter, final int depth) {
  }

  @Override
  public Node contentAt(final CachedStorageState context, final OutputSequence output,
      final Node node, final int delta) throws TLException {
    Node item;
    if (delta == 0) {
      if (m_currentNode != null) {
        m_currentNode.store(context, output, 0);
        item = m_currentNode;
      } else {
        item = null;
      }
    } else {
      // Asks the mediator for more nodes until the queue holds more than delta nodes or the
      // mediator is no longer active. In that second case the slot read below may be empty.
      while (m_nodeCount <= delta && m_synchro.isActive()) {
        // request more nodes
        m_synchro.requestMoreNodes(this, delta + 1, null);
      }
      item = m_nodes[this.m_modulo.mod(this.m_current + delta)];
      // A node whose counter is more than the given node's extent past its counter is outside it.
      // For example, counters 10 and 14 with extent 3 give 4 > 3, so null is returned.
      if ((item == null) || ((item.m_counter - node.m_counter) > node.m_extent)) {
        // No node, or past the extent of the given node
        item = null;
      } else {
        item.store(context, output, node.getDepth() == -1 ? 0 : -node.getDepth());
      }
    }
    return item;
  }

  @Override
  public void add(Node node) {
    if (m_lastIncompleteNode != null) {
      node = m_lastIncompleteNode.merge(node);
    }
    // Expands the list kept by addContext, with each item carrying the merged node's id and
    // counter; the list node itself is never queued.
    if (m_list != null) {
      final AtomicList value = m_list.getAtomicList();
      final int n = value.getItemCount();
      for (int i = 0; i < n; i++) {
        super.add(new AtomicValue(null, node.getSimpleNodeId(), node.getCounter(), value
            .getItemAt(i)));
      }
      m_list = null;
    } else if (node.isComplete()) {
      m_lastIncompleteNode = null;
      super.add(node);
    } else {
      m_lastIncompleteNode = node;
    }
  }

  @Override
  public void addContext(Node node) {
    if (m_lastIncompleteNode != null) {
      node = m_lastIncompleteNode.merge(node);
    }
    if (node.hasListType()) {
      // if list, we need to store it for atomization
      m_list = node;
      // if atomizable we add it
      if (node.isAtomizable()) {
        this.add(node);
      }
    } else if (node.isComplete()) {
      m_lastIncompleteNode = null;
      super.addContext(node);
    } else {
      m_lastIncompleteNode = node;
    }
  }
}
