/*
 * Queues context nodes and tests whether an id lies inside one of them. Each addContext marks the
 * previous context recursive and pushes it on the recursive stack before queueing the new one. add
 * only releases its node, so no content is ever queued here.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

class NavigateContextQueue extends AbstractNodeQueue {

  NavigateContextQueue(final QueryRuntime runtime, final QueueMediator synchro,
      final boolean ordered, final boolean usePropertyCache) {
    super(runtime, synchro, ordered, usePropertyCache);
    m_last = null;
    m_recursiveStack = null;
  }

  @Override
  public void add(final Node node) {
    node.release();
  }

  @Override
  public void addContext(final Node node) {
    // Push the previous context onto the recursive reference stack.
    if (m_last != null) {
      assert m_last != node;
      assert m_last.getNodeId() != node.getNodeId();
      if (m_recursiveStack == null) {
        m_recursiveStack = new Stack<Node>();
      }
      m_last.m_isRecursive = true;
      m_recursiveStack.push(m_last);
    }
    m_last = node;
    super.add(m_last, true);
  }

  public final void storeAll(final Node node, final CachedStorageState system,
      final OutputSequence outputSequence, final int decrement) throws TLException {
    assert m_context != null : "NavigateContextQueue::storeAll(): no context node.";
    m_context.store(system, outputSequence, decrement
        - Math.max(m_context.getDepth(), 0));
  }

  @Override
  public boolean isOnlyContainer(final int id, final int deltaDepth,
      final boolean isAttribute) throws TLException {
    // The previous slot is read next, so at least one context must already have been dequeued.
    if (m_current <= 0) {
      return false;
    }
    final Node last = m_nodes[m_modulo.mod(m_current - 1)];
    // An id past the previous context's extent is outside it; for example counter 5, extent 3 and
    // id 9 give 4 > 3.
    if ((id - last.m_counter) > last.m_extent) {
      return false;
    }
    int i = -1;
    boolean descendant = false;
    while (!descendant) {
      ++i;
      // Requests nodes until slot i is filled. Once the mediator is inactive no more contexts will
      // come, so true is returned.
      while (m_nodeCount <= i) {
        if (!m_synchro.isActive()) {
          return true;
        }
        m_synchro.requestMoreNodes(this, i + 1, null);
      }
      final Node node = m_nodes[m_modulo.mod(m_current + i)];
      if ((node == null) || (id < node.m_counter)) {
        return true; // we've gone past it.
      } else if (id == node.m_counter) {
        return !isAttribute;
      }
      // A queued context that contains the id ends the scan with false; otherwise the next slot is
      // checked.
      descendant = (id - node.m_counter) <= node.m_extent;
    }
    return false;
  }

}
