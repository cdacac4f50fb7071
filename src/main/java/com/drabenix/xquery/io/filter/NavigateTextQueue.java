/*
 * Queues content like its parent but stores the current node as identified text.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;

public class NavigateTextQueue extends NavigateContentQueue {

  public NavigateTextQueue(final QueryRuntime runtime, final QueueMediator synchro,
      final boolean ordered) {
    super(runtime, synchro, ordered);
  }

  @Override
  public void storeAll(final Node node, final CachedStorageState system,
      final OutputSequence outputSequence, final int decrement) throws TLException {
    // Identify the current node, then store its text.
    if (m_currentNode != null) {
      final UniqueId uniqueId = m_currentNode.getUniqueId(system);
      // A node without a unique id is stored as text without an identify call.
      if (uniqueId != null) {
        outputSequence.identifyNode(uniqueId);
      }
      // Unlike the parent, passes the decrement through without subtracting the node's depth.
      outputSequence
          .storeText(m_currentNode.getCounter(), m_currentNode.getValue(), decrement, true);
    }
  }
}
