package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.IntQueue;
import com.drabenix.util.Stack;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * The NodeQueue implementation used in navigation of many contexts. It saves
 * the counters (and depths) of the context nodes in an IntQueue.
 */
public class NavigateAllQueue extends AbstractNodeQueue {
  private IntQueue m_contextQueue;
  /**
   * Whether the last context node added was complete. Context entries are enqueued only after a
   * complete one, so the pieces of an incomplete node are not queued again.
   */
  private boolean m_lastIsComplete;
  private boolean m_lastRequiresClosure;


  public NavigateAllQueue(
    QueryRuntime queryRuntime, QueueMediator synchronizer, boolean saveAll,
    boolean saveContext) {
    super(queryRuntime, synchronizer, saveAll, saveContext);
    // The queue holds pairs: each context node's counter followed by its depth.
    m_contextQueue = new IntQueue(saveAll);

    // The first context node counter will always be present and complete.
    m_lastIsComplete = true;
  }


  /** @see NodeQueue#getContextNodeCount() */
  public int getContextNodeCount() {
    // Get the # of counters in our queue; divide by 2 since it is a pair with
    // the depth:
    return (m_contextQueue.size()>>1);
  }


  /**
   * @see com.drabenix.xquery.io.filter.NodeQueue#reset(Node)
   */
  public void reset(Node newContext) {
    if (m_saveAll || m_saveContext) {
      super.reset(newContext);
      m_contextQueue.reset();
    }
  }


  public void release(boolean isClosed) {
    // Reset to true so the next addContext starts a fresh context node.
    m_lastIsComplete = true; // Keep overall completeness true with empty queue.
    m_contextQueue.clear();
    super.release(isClosed);
  }


  /** @see NodeQueue#hasNext(com.drabenix.xquery.io.filter.Node, com.drabenix.xquery.io.filter.Context) */
  public boolean hasNext(Node previous, Context startingAt) throws TLException {
    ensureInContext(startingAt);

    boolean result = false;
    // A negative counter means no context node is buffered yet.
    int contextCounter = m_contextQueue.peek();
    int contextDepth = m_contextQueue.peek(1);

    while (true) {
      if (contextCounter < 0) {
        // While the mediator is active, more context nodes can be pulled in and the check retried;
        // otherwise the queue is exhausted.
        if (m_synchro.isActive()) {
          m_synchro.requestMoreContextNodes(this, 1);
          contextCounter = m_contextQueue.peek();
          contextDepth = m_contextQueue.peek(1);
          continue;
        }
        else {
          break;
        }
      }

      if (startingAt.contains(contextCounter, contextDepth, m_includeSelf,
        m_mustBeImmediate)) {
        result = true;
        break;
      }
      else if (startingAt.after(contextCounter)) {
        m_contextQueue.dequeue(); // Counter
        m_contextQueue.dequeue(); // Depth
        contextCounter = m_contextQueue.peek();
        contextDepth = m_contextQueue.peek(1);
      }
      else {
        break;
      }
    }

    return result;
  }


  /** @see NodeQueue#next(Context, boolean) */
  public Node next(Context context, boolean isNonBlocking)
    throws TLException {
    Node result = null;
    ensureInContext(context);

    int contextCounter = m_contextQueue.peek();
    int contextDepth = m_contextQueue.peek(1);

    // Set before the search; a null result leaves it at this sentinel.
    m_nextContext = Integer.MAX_VALUE;

    while (result == null) {
      // Context counter of -1 means the end of context nodes and will be
      // handled below.
      while ((contextCounter < 0) && !isNonBlocking) {
        if (m_synchro.isActive()) {
          m_synchro.requestMoreContextNodes(this, 1);
          contextCounter = m_contextQueue.peek();
          contextDepth = m_contextQueue.peek(1);
        }
        else {
          return result; // m_synchro.isActive() returned false; return null.
        }
      }

      // If the next node has a counter less than the current context
      // node, skip it. Both queues are sorted in document order.
      if (context.after(contextCounter)) {
        // Drop the context node at the front of the queue.
        m_contextQueue.dequeue(); // Counter
        m_contextQueue.dequeue(); // Depth
        contextCounter = m_contextQueue.peek();
        contextDepth = m_contextQueue.peek(1);

        // If there are more context nodes but they have not been buffered
        // yet, this isn't the time to ask for them yet.
        if ((contextCounter < 0) && isNonBlocking) {
          // In non-blocking mode an empty context queue ends the search with null instead of
          // requesting more.
          break;
        }

        continue;
      }

      // If we find a node in the queue that is within the current
      // context node's range, return it.
      if (context.contains(contextCounter, contextDepth, m_includeSelf,
        m_mustBeImmediate)) {
        // On the self axis, a match is valid only when the context's position equals the context
        // node's counter.
        if (m_selfAxis && !context.after(contextCounter-1)) {
          return null; // Self axis didn't match.
        }

        // Drop the context node at the front of the queue.
        m_contextQueue.dequeue(); // Counter
        m_contextQueue.dequeue(); // Depth

        // Find the node that matches the node we found in the queue:
        result = peek();

        // Advance the pointer until we find the node:
        while (true) {
          assert result != null;

          // Node counters are in document order, so the queue advances to the first node at or
          // past the context node's counter.
          if (result.m_counter >= contextCounter) {
            break;
          }

          // Release the current node in case it went by:
          if (!m_saveAll && !m_saveContext) {
            // Skipped nodes are released unless they are saved for a replay.
            release(m_current);
          }
          advance();
          result = peek();
        }
      }
      else if (context.before(contextCounter)) {
        return null;
      }
      else {
        // Skip to the next context node (same node).
        m_contextQueue.dequeue(); // Counter
        m_contextQueue.dequeue(); // Depth
        contextCounter = m_contextQueue.peek();
        contextDepth = m_contextQueue.peek(1);
      }
    }

    assert (result == null) || (contextCounter == result.m_counter);
    return result;
  }


  /** @see NodeQueue#addContext(Node) */
  public void addContext(Node contextNode) {
    // A new context node that follows a complete one makes the previous last node recursive and
    // pushes it, keeping the outer context reachable.
    if (m_lastIsComplete) {
      if (m_last != null) {
        if (m_recursiveStack == null) {
          m_recursiveStack = new Stack();
        }
        m_last.m_isRecursive = true;
        m_recursiveStack.push(m_last);
      }

      m_last = contextNode;
    }

    super.add(contextNode, true);

    if (m_lastIsComplete) {
      m_contextQueue.enqueue(contextNode.m_counter);
      m_contextQueue.enqueue(contextNode.getDepth());
    }

    // A document node (type 9) counts as complete even while its content is still streaming.
    m_lastIsComplete = contextNode.isComplete() ||
      (contextNode.getNodeType() == 9);
    m_lastRequiresClosure = !m_lastIsComplete;
  }


  /** @see NodeQueue#add(Node) */
  public void add(Node contextNode) {
    super.add(contextNode);

    m_lastIsComplete = contextNode.isComplete();
    // When the node that finishes a pending incomplete context node arrives, its range is ended
    // exactly once.
    if (m_lastRequiresClosure && m_lastIsComplete) {
      m_lastRequiresClosure = false;
      end(contextNode.getCounter(), contextNode.getDepth());
    }
  }


  /** @see NodeQueue#storeAll(Node,CachedStorageState,OutputSequence,int) */
  public final void storeAll(Node context, CachedStorageState state,
    OutputSequence sequence, int contextDepth) throws TLException {
    if (m_nodeCount <= 0) {
      return;
    }

    // Note that the context node is always in the queue.
    Node node = m_nodes[m_modulo.mod(m_current)];

    // The argument contextDepth is the depth at which we should store
    // the nodes we stream out. adjust that depth so the document node will
    // appear at level -1.
    int nodeDepth = node.getDepth();
    // Rebases depths so the context node lands at contextDepth, or a document node at contextDepth
    // - 1. For example, a node at depth 3 with contextDepth 0 gives depthBase -3.
    int depthBase =
      (nodeDepth == -1 ? 0 : -nodeDepth) + contextDepth;

    // Store the context node.
    node.store(state, sequence, depthBase);

    // Buffer nodes into the queue, if needed, and advance the pointer. Once
    // the m_extent'th one is reached, bail.
    for (int i = 1; i <= node.m_extent; i++) {
      // When the buffer runs out, up to 50 more nodes are requested, capped at the count that
      // covers the context node's extent (added after the cap, so an open extent cannot overflow).
      if (i == m_nodeCount) {
        m_synchro.requestMoreNodes(
          this, Math.min(node.m_extent, m_nodeCount + 49) + 1, null);

        // We are at the end of the buffered nodes and there are no more to
        // buffer. Bail.
        if ((i >= m_nodeCount) || (i > node.m_extent)) {
          break;
        }
      }

      m_nodes[m_modulo.mod(m_current + i)].store(state, sequence, depthBase);
    }

    // Depth-0 rebasing puts the document at -1, so an explicit endDocument closes it for a valid
    // nesting.
    if ((contextDepth == 0) && (node.getNodeType() == 9)) {
      // When we store events for containment relationships with a depth
      // 0, we rebase those events so the document node appears at level
      // -1. To make them have a valid containment relation, end the
      // document node after storing the rebased nodes.
      sequence.endDocument();
    }
  }


  /**
   * @see NodeQueue#isOnlyContainer(int,int,boolean)
   */
  public boolean isOnlyContainer(int counter, int extent, boolean before)
    throws TLException {
    Node contextNode = m_nodes[m_modulo.mod(m_current)];

    // If there is no way we can fail, return true. If there is no way we
    // can succeed, return false immediately.
    if (counter - contextNode.m_counter > contextNode.m_extent) {
      return false;
    }

    // Keep track of the node we're at in the queue, relative to the current
    // counter:
    int node = 0; // This node is zero if counter is equal to current.
    int contextElementCount = 0; // Queue index of the context counter.
    int contextCounter = m_contextQueue.peek();

    boolean result = false;

    while (!result) {
      // Context counter of -1 means the end of context nodes and will be
      // handled below.
      while (contextCounter < 0) {
        if (m_synchro.isActive()) {
          m_synchro.requestMoreContextNodes(this, 1);
          contextCounter = m_contextQueue.peek(contextElementCount);
        }
        else {
          // With no further context nodes possible, the current context node is the only
          // container.
          return true; // m_synchro.isActive() returned false.
        }
      }

      // Skip the counter and its depth:
      contextElementCount += 2;

      // Next element does not contain counter. Since we know that the
      // current node definitely contains counter, return whether one
      // element comes after.
      if (counter < contextCounter) {
        result = true;
        break;
      }

      // Equal counters means we found the element itself.
      if (counter == contextCounter) {
        result = !before;
        break;
      }

      // If we're here, it means that counter is larger than the current
      // element. Continue along until we find the proper element.

      // Try to find the corresponding node in the queue:
      while (contextNode.m_counter != contextCounter) {
        contextNode = m_nodes[m_modulo.mod(m_current + ++node)];
      }

      // This context node contains counter as well:
      if (counter - contextNode.m_counter <= contextNode.m_extent) {
        break;
      }

      contextCounter = m_contextQueue.peek(contextElementCount);
    }

    return result;
  }


  /** @see NodeQueue#contentAt(CachedStorageState,OutputSequence,Node,int) */
  public Node contentAt(CachedStorageState state, OutputSequence sequence,
    Node context, int offset) throws TLException {
    Node result = null;

    while ((m_nodeCount <= offset) && m_synchro.isActive()) {
      // This is a specialized request for nodes; we do not need to decide
      // whether to sort or not because we are asking for nodes in the order
      // they come out of the pipeline. Note that we add 1 to the argument
      // since we request one past the last node we want.
      m_synchro.requestMoreNodes(this, offset+1, null);
    }

    Node node = m_nodes[m_modulo.mod(m_current+offset)];

    if (node != null) {
      int nd = node.m_counter - context.m_counter;
      // A node is returned only if it lies within the context node's extent and at or past the
      // requested offset.
      if ((nd >= offset) && (nd <= context.m_extent)) {
        // Store the item at the given offset.
        int depth = context.getDepth();
        int depthBase = (depth == -1 ? 0 : -depth);
        node.store(state, sequence, depthBase);
        result = node;
      }
    }
    return result;
  }


  /**
   * @see com.drabenix.xquery.io.filter.NodeQueue#isEmptyAt(Node,int)
   */
  public boolean isEmptyAt(Node context, int offset) throws TLException {
    while ((m_nodeCount <= offset) && m_synchro.isActive()) {
      // Like contentAt, this requests offset + 1 nodes.
      m_synchro.requestMoreNodes(this, offset+1, null);
    }

    Node node = m_nodes[m_modulo.mod(m_current+offset)];

    // A missing node, or one beyond the context's extent, counts as empty.
    return ((node == null) ||
      ((node.m_counter - context.m_counter) > context.m_extent));
  }


  /** @see NodeQueue#saveCurrent() */
  public final void saveCurrent() {
    super.saveCurrent();
    m_contextQueue.saveAll();
  }


  protected void terminate() {
    m_contextQueue.clear();
    super.terminate();
  }


  protected void grow(int count, int index) {
    super.grow(count, index);

    if (m_log.isLoggingEnabledForDebug()) {
      m_log.debug("[NavigateAllQueue::<" + hashCode() + ">]: context " +
        "count is " + (m_contextQueue.size()>>1) + ".");
    }
  }


  /** Return the counter of the next context node in the queue. */
  public int peekContext() {
    int nextContext = m_contextQueue.peek();
    // An empty context queue reports Integer.MAX_VALUE, so it compares after every real counter.
    return ((nextContext < 0) ? Integer.MAX_VALUE : nextContext);
  }
}
