package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.log.Log;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryTerminatedException;

/**
 *
 * The NodeQueue class buffers nodes and provides XML operators on
 * them. It is a large class but it centralizes well
 * some of the core functionality.
 */
abstract class
AbstractNodeQueue
implements NodeQueue
{
  /** shared lock between the consumer and the filter */
  protected final QueueMediator m_synchro;

  /** array of nodes */
  protected Node[] m_nodes;

  /** actualy number of nodes in Array */
  protected int m_nodeCount;

  /** used to mod the indices, when subtracting */
  protected Modulo m_modulo;

  /** the head of the array */
  protected int m_current;

  /** the low water mark */
  private int m_lastInContext;

  /** total number of nodes, when saving */
  protected int m_totalNodes;

  /** should we store them until evaluation fails? */
  protected boolean m_saveContext;

  /** store permanently */
  protected boolean m_saveAll;

  /** is this queue linked to a synchroniser */
  protected boolean m_checkSynchro;

  /** the most recent node */
  protected Node m_last;

  /** a stack allowing nested appends */
  protected Stack<Node> m_recursiveStack;

  /** includes self */
  protected boolean m_includeSelf;

  /** the context node */
  protected Node m_context;

  /**
   * the node in question must be directly contained and not a descendant of
   * another element that is contained by him. If true, then the only thing
   * that can be contained must have a level of 1.
   */
  protected boolean m_mustBeImmediate;

  /**
   * self:: axis, ensures that the node looking for exists immediately
   * after the context node, in case the context node is already saved
   * onto the queue.
   */
  protected boolean m_selfAxis;

  /** the system logger */
  protected final Log m_log;

  /**
   * we cache the ordinal of the next node context, if there are multiple
   * contexts in the NodeQueue only (otherwise Integer.MAX_VALUE)
   */
  protected int m_nextContext;

  /**
   * Must be a power of two so the BitwiseAnd mask (size-1) can wrap indices; 256 gives mask 255,
   * so index 257 maps to 1.
   */
  private static final int DEFAULT_INITIAL_SIZE = 256;
  /**
   * Up to this size the buffer doubles and stays a power of two; after it grows by 64K steps and
   * wrapping switches to a remainder.
   */
  private static final int _64K = 65536;

  /**
   * create a NodeQueue
   * @param runTime the query runtime
   * @param synchro the lock
   * @param all whether all nodes are saved
   * @param selfAxis whether this queue serves the self axis
   */
  AbstractNodeQueue(QueryRuntime runTime,
					QueueMediator synchro,
					boolean all,
					boolean selfAxis)
  {
	m_log = runTime.getSystemLog();

    m_synchro = synchro;
    m_nodes = new Node[DEFAULT_INITIAL_SIZE];
    m_modulo = new BitwiseAnd(DEFAULT_INITIAL_SIZE-1);
    m_saveContext = false;
    m_saveAll = all;
    m_checkSynchro = m_synchro.isActive();
    m_mustBeImmediate = true;
    m_selfAxis = selfAxis;
    m_nextContext = Integer.MAX_VALUE;

	if (m_log.isLoggingEnabledForDebug())
	{
		m_log.debug("[NodeQueue::<" + hashCode()+ ">]: class = "
					+ getClass() + ", reset = " + all + ", self = " + selfAxis);
	}
  }

  /**
   * @returns String the String representation of the queue
   */
  public String
  toString()
  {
    return "[" + hashCode() + "] - " +
		"(" + m_nodes.length + "/" + getNodeCount()+ ","
		+ getContextNodeCount() + ","
		+ areAllSaved() + "," + isCurrentSaved() + ")";
  }

  /**
   * turn on include self
   */
  public void includeSelf() { m_includeSelf = true; }

  /**
   * determine whether there are more elements in the context in the queue
   * asking
   * @param context the contextNode
   * @param scope the current scope
   * @return whether more elements exist
   */
  public boolean hasNext(Node context,
						 Context scope) throws TLException
  {
	ensureInContext(scope);

    int i = 0;
	// A null or complete context matches at once; otherwise nodes are skipped until a complete one
	// is reached before the scope is tested.
	boolean matches = context == null || context.isComplete();
	Node node;

	for (;;)
	{
	  // get next node if possible
	  while (m_nodeCount <= i)
	  {
		if (m_synchro.isActive() && !scope.isBounded())
		{
		  // Asks the producer for at least i+1 nodes, then drops nodes the scope has already
		  // passed, which can change m_nodeCount before the loop checks it again.
		  m_synchro.requestMoreContextNodes(this, i + 1);
		  ensureInContext(scope);
		}
		else
		{
		  return false;
		}
	  }

	  node = m_nodes[m_modulo.mod(m_current + i)];

	  if (!matches)
	  {
	   // move until a complete node is found
		matches = node.isComplete();
	  }
	  else if (!scope.after(node.m_counter))
	  {
		break;
	  }

	  ++i;
	}

	// check if we have either a descendant or any node contained in the current context.
	return scope.contains(node.m_counter, node.getDepth(), m_includeSelf, m_mustBeImmediate);
  }

  /**
   * return the next node in the current Stream or block until it
   * is found
   * @param scope the current scope
   * @param isComplete is waiting to determine if this node is complete
   * @return the context node
   */
  public Node next(Context scope,
				   boolean isComplete)
  throws TLException
  {
	if (m_context != null)
	{
      m_context = null;
	}

	// Clears the cached next-context ordinal so release() looks it up again for this call.
	m_nextContext = Integer.MAX_VALUE;

	while (m_context == null)
	{
	  ensureInContext(scope);

	  // wait for new stuff
	  while (m_nodeCount == 0 && m_synchro.isActive()
			 && !scope.isBounded() && !isComplete)
	  {
		m_synchro.requestMoreNodes(this, 1, scope);

		ensureInContext( scope);
	  }

	  // anything else?
	  if (m_nodeCount > 0)
	  {
	    // check if the next node is in the append context
		final Node n = m_nodes[m_current];
		final int counter = n.m_counter;
		final int depth = n.getDepth();

		// For the self axis only a node whose counter directly follows the scope's position
		// counts; anything else stops the search without using up the node.
		if (m_selfAxis)
		{
		  // check if the node indicated in NodeQueue falls within the
		  // context
		  if (scope.after(counter-1) &&
			  scope.contains(counter, depth, true, false))
		  {
			m_context = n;
			advance();
		  }
		  else break;
		}
		else if (scope.before(counter))
		{
		  break;
		}
		else if (scope.contains(counter, depth,
								m_includeSelf, m_mustBeImmediate))
		{
		  m_context = n;
		  advance();
		}
		else if (scope.after(counter))
		{
		  break;
		}
		else
		{
		  // A node that is neither before, inside nor after the scope is dropped from the head,
		  // and the loop goes on with the next one.
		  advance();
		}
	  }
	  else return null;
	}

	return m_context;
  }

  /**
   * @param node the Node
   * @return the depth
   */
  protected int getDepth(Node node) { return node.getDepth(); }

  /**
   * add a context Node
   * @param newNode is the newly added node
   */
  public void add(Node newNode) { add(newNode, false); }

  /**
   * add a context Node
   * @param newNode is the newly added node
   */
  public void addContext(Node newNode) { add(newNode, true); }

  /**
   * @param contextNode is the node in question.
   */
  public void ensureInContext(Context contextNode)
  throws TLException
  {
    while (m_nodeCount > 0)
    {
      // skip over deleted nodes
	  if (m_nodes[m_current] != null)
	  {
		// serialisible node?
		if (contextNode.after(m_nodes[m_current].m_counter))
		{
		  release(m_current);
		}
		else break;
	  }
	  else
	  {
		// keep deleting

		m_lastInContext = m_modulo.mod(m_lastInContext + 1);
	  }

	  advance();
    }
  }

  // ----------------------------------------------------------
  //                     Save and release buffers
  // ----------------------------------------------------------

  /**
   * release all the resources
   */
  public void release(boolean all)
  {
	if (m_saveAll || m_saveContext)
	{
	  // release explicitly deleted nodes

	  int size = m_totalNodes - m_nodeCount;

	  for (int i = 0; i < size; ++i)
	  {
		// With saving on, released nodes lie in the slots before the live region; this assumes
		// those slots start at index 0.
		int index = m_modulo.mod(i);

		if (m_nodes[index] != null)
		{
		  m_nodes[index].release();
		  m_nodes[index] = null;
		}
	  }

	  // and now delete the rest

	  for (int i = 0; i < m_nodeCount; ++i)
	  {
		int index = m_modulo.mod(m_current + i);

		if (m_nodes[index] != null)
		{
		  m_nodes[index].release();
		  m_nodes[index] = null;
		}
	  }
	}
	else
	{
	  // release all NON null nodes

	  for (int i = 0; i < m_nodeCount; ++i)
	  {
		int index = m_modulo.mod(m_current + i);

		if (m_nodes[index] != null)
		{
		  m_nodes[index].release();
		  m_nodes[index] = null;
		}
	  }
	}

	m_totalNodes = 0;
	m_current = 0;
	m_nodeCount = 0;
	m_last = null;
	m_recursiveStack = null;
    m_lastInContext = 0;

	// Only a full release drops the array; otherwise it is kept for reuse, but a later add() after
	// release(true) would fail on the null array.
	if (all)
	{
	  m_nodes = null;
	}
  }

  /**
   * set the current queue status to complete
   */
  public void setComplete()
  {
	m_synchro.notifyProductionComplete();
  }

  // ----------------------------------------------------------
  //                Common context node implementation
  // ----------------------------------------------------------

  /**
   * get the context node after which this queue should be reset
   */
  public Node peek() throws TLException
  {
    return peek(true);
  }

  /**
   * return the counter of the next context node, in case multiple
   * contexts are queued
   */
  public int peekContext()
  {
	return Integer.MAX_VALUE;
  }

  /**
   * not supported by this queue
   */
  public boolean isOnlyContainer(int counter, int depth, boolean self)
  throws TLException
  {
	throw new UnsupportedOperationException();
  }

  /**
   * reset the current node pointer to the first append context,
   * so that the stream can be evaluated again. The specified context
   * is used to truncate all sub-nodes.
   * @param context is the context Node used to ensure queue only contains
   *		data pertaining to given document.
   */
  public void reset(Node context)
  {
	assert (m_saveAll || m_saveContext):
	  "AbstractNodeQueue::reset(): nodes not saved!";

	if (m_saveAll)
	{
	  m_current = 0;
	  m_nodeCount = m_totalNodes;
	}
	else
	{
	  // Brings back the nodes between the low water mark and the head, wrapping the ring: size
	  // 256, mark 250, head 4 restores 10 nodes.
	  m_nodeCount += (m_current < m_lastInContext)
		? m_nodes.length - m_lastInContext + m_current
		: m_current - m_lastInContext;
	  m_current = m_lastInContext;
	  m_nextContext = Integer.MAX_VALUE;

	  // must reset to 0, otherwise the cursor advances
	  // after end of iteration leaving lastInContext
	  // = 0, which after a reset means we jump ahead!

	  if (!isCurrentSaved())
	  {
		// Without context saving the mark goes back to 0 so a later reset does not skip forward.
		m_lastInContext = 0;
	  }

	  assert (m_current >= 0 && m_current < m_nodes.length);
	}

	ensureInContext(context);
  }

  /**
   * save everything up to the current context
   */
  public void saveCurrent()
  {
	m_saveContext = true;

	if (m_log.isLoggingEnabledForDebug())
	{
	  m_log.debug("[NodeQueue::<" + hashCode() + ">]: save current");
	}
  }

  /**
   * turn on eventual saving for all Nodes
   */
  public final void saveAll()
  {
	m_saveAll = true;

	if (m_log.isLoggingEnabledForDebug())
	{
	  m_log.debug("[NodeQueue::<" + hashCode() + ">]: save all");
	}
  }

  // ----------------------------------------------------------
  //                     the API implementation
  // ----------------------------------------------------------

  /**
    * notify the queue that the current node being created is "complete",
    * that is none out side nodes will ever be created inside of it.
     *
    * @param counter is the pre-order ordinal of the subtree.
    * @param current the current depth
     */
  public void end(int counter, int current)
  {
	if (m_last != null && m_last.getDepth() >= current)
	{
	  // Extent is the count of pre-order ordinals the node spans: counter 20 and end at 27 give 7.
	  m_last.m_extent = counter-m_last.m_counter;

	  // restore the enclosing node of a nested append

	  m_last = (m_recursiveStack != null
				&& !m_recursiveStack.isEmpty())
		? m_recursiveStack.pop()
		: null;
	}
  }

  /**
   * return the nodes contained within the specified context Node
   * @param state the storagestate
   * @param store the output sequence
   * @param context the node in question
   */
  public Node contentAt(CachedStorageState state,
						OutputSequence store,
						Node context,
						int offset)
  throws TLException
  {
	/* TODO

	  this is very difficult; since in order to know whether the child is a private
	  node we'd have to keep looking at all its children. If there are none, then the
	  node is private. However, this could result in a huge memory pileup as all
	  the nodes in a subschedule are buffered in the mean-time.

	   */

	return null;
  }

  /**
   * returns whether there are any children
   * @param context the node in question
   */
  public boolean isEmptyAt(Node context, int offset)
  throws TLException
  {
	return false;
  }

  /**
   * check wether the current buffered nodes should be saved
   */
  public final boolean isCurrentSaved()
  {
	return m_saveContext;
  }

  /**
   * check whether to save the entire stream
   * @return whether to save
   */
  public final boolean areAllSaved() { return m_saveAll; }

  /**
   * is self included in returns?
   */
  public final boolean isSelfIncluded() { return m_includeSelf; }

  /**
   * utility method for debugging purposes
   *
   * @return the number of active nodes
   */
  public int getContextNodeCount()
  {
	return getNodeCount();
  }

  /**
   * utility method for debugging purposes
   *
   * @return the number of active nodes
   */
  public final int getNodeCount()
  {
	return m_nodeCount;
  }

  /**
   * allow contained nodes that are not immediate children
   */
  public final void markAsNonImmediate()
  {
	m_mustBeImmediate = false;
  }

  /**
   * whether contained nodes must be immediate children
   */
  public final boolean mustBeImmediate()
  {
	return m_mustBeImmediate;
  }

  /**
   *
   * @param state the CachedStorageState
   * @param store the output sequence
   * @param context is the Node in question.
   * @return the stored node, or null if none is contained
   */
  public Node nextContentNode(CachedStorageState state,
							  OutputSequence store,
							  Node context,
							  boolean isLast)
  throws TLException
  {
	// just take the next node from the queue

	if (isLast)
	{
	  // we must block if this is the final call because the
	  // recursive descent potentially parses all nodes

	  while (m_nodeCount == 0 && m_synchro.isActive())
	  {
		m_synchro.requestMoreNodes(this, 1 , null);
	  }
	}

	Node result = null;

	if (m_nodeCount > 0 && context != null)
	{
	  result = m_nodes[m_current];

	  if (result != null
		  && result.m_counter - context.m_counter <= context.m_extent)
	  {
		result.store(state, store,
					 context.getDepth() == -1 ? 0 : -context.getDepth());
		release(m_current);
		advance();
	  }
	  else
	  {
		result = null;
	  }
	}

	return result;
  }

  /**
   * ensure more content is availle to parse
   */
  public void ensureMoreContent()
  throws TLException
  {
	// A document node at the head is read only once its prolog is complete (its first depth-0
	// node): the parser attaches the XML declaration after the node is queued.
	while ((m_nodeCount == 0 || m_nodes[m_current] instanceof Document && !m_nodes[m_current].isComplete())
		   && m_synchro.isActive())
	{
	  m_synchro.requestMoreNodes(this, 1, null);
	}
  }

  // ---------------------------------------------------------------
  //                   Utility methods and Classes
  // ---------------------------------------------------------------

  /**
   * advance the head pointer
   */
  protected int advance()
  {
	int current = m_current;
	m_current = m_modulo.mod(m_current + 1);
	--m_nodeCount;
	return current;
  }

  /**
   * release the node stored

   * @param index is the buffer offset to release.
   */
  protected void release(int index)
  {
	if (!m_saveAll)
	{
	  Node node = m_nodes[index];

	  if (m_saveContext)
	  {
		// With context saving the node stays in the buffer; only the low water mark moves past it,
		// so reset() can replay it.
		m_lastInContext = m_modulo.mod(index + 1);
	  }
	  else
	  {
		if (m_nextContext == Integer.MAX_VALUE)
		{
		  m_nextContext = peekContext();
		}

		// keep the node belonging to the next context and everything after it

		if (node.getCounter() >= m_nextContext)
		{
		  // hold all subsequent nodes

		  if (m_lastInContext == 0)
		  {
			m_lastInContext = index;
		  }

		  return;
		}
	  }

      node.release();

	  m_nodes[index] = null;
	}
  }

  /**
   * ensure that the context active node is in the queue
   * @param currentContext the context node
   */
  protected void ensureInContext(Node currentContext)
  {
	while (m_nodeCount > 0)
	{
	  // skip over deleted nodes

	  m_context = m_nodes[m_current];

	  if (m_context == null)
	  {
		// Skips a deleted slot, lowering m_nodeCount through advance().
		advance();

		continue;
	  }

	  if (currentContext.m_counter <= m_context.m_counter)
	  {
		break;
	  }
	  else
	  {
		release(m_current);
		advance();
	  }
	}
  }

  /**
   * peek at the first element without removing it
   * @param wait wait for data
   */
  protected final Node peek(boolean wait) throws TLException
  {
	if (wait)
	{
	  while (m_nodeCount == 0 && m_synchro.isActive())
	  {
		m_synchro.requestMoreNodes(this, 1, null);
	  }
	}

	return (m_nodeCount != 0) ? m_nodes[m_current] : null;
  }

  protected void terminate()
  {
	throw new QueryTerminatedException();
  }

  /**
   * add method used internally
   * @param newNode the node
   * @param isContext is context?
   */
  protected void add(Node newNode, boolean isContext)
  {
    // A producer still adding after the mediator went inactive is ended with
    // QueryTerminatedException.
    if (m_checkSynchro && m_synchro.isActive() == false)
    {
	  terminate();
	}

	int index;

	if (m_saveAll)
	{
	  // With saveAll nodes are stored in order from index 0 and never wrap, so the array grows
	  // when it is full.
	  if (m_totalNodes == m_nodes.length)
	  {
		grow(m_totalNodes, 0);
	  }

	  // stored all references sequentially
	  index = m_totalNodes++;
	}
	else if (m_saveContext)
	{
	  // Counts the slots in use from the low water mark to the tail, saved nodes included; at full
	  // length the ring would overwrite saved nodes.
	  int forwardDifference = m_nodeCount + ((m_current < m_lastInContext)
		? m_nodes.length - m_lastInContext + m_current
		: m_current - m_lastInContext);

	  // check if store needs grow
	  if (forwardDifference >= m_nodes.length)
	  {
		// grow and defrag
		grow(m_nodes.length, m_lastInContext);

		// get the index from the new location
		if (m_current < m_lastInContext)
		  m_current += forwardDifference - m_lastInContext;
		else
		  m_current -= m_lastInContext;

		assert (m_current >= 0 && m_current < m_nodes.length);

		m_lastInContext = 0;
	  }

	  index = m_modulo.mod(m_nodeCount + m_current);
	}
	else
	{
	  assert m_nodeCount <= m_nodes.length:  "Under no circumstances should we count more nodes than we can store.";

	  if (m_nodeCount == m_nodes.length)
	  {
		// grow and defrag
		grow(m_nodeCount, m_current);

		m_current = 0;
	  }

	  index = m_modulo.mod(m_nodeCount + m_current);
	}

    m_nodes[index] = newNode;
	++m_nodeCount;

	try
	{
	  // Failures while notifying the mediator are logged, not thrown; the node stays queued.
	  m_synchro.moreNodesProduced(this, isContext);
	}
	catch (TLException xqe)
	{
	  if (m_log.isLoggingEnabledForError()) m_log.error("AbstractNodeQueue.moreNodesProduced()", xqe);
	}
  }

  /**
   * increase the size of the array
   * @param startIndex the start
   * @param defragIndex head index
   */
  protected void grow(int startIndex, int defragIndex)
  {
	int newIndex;
	if (startIndex >= _64K)
	{
 	  newIndex = startIndex + _64K;

	  // the size is no longer a power of 2, so use the remainder

	  m_modulo = new Remainder(newIndex);
	}
	else
	{
	  newIndex = startIndex << 1;
  	  // Under 64K the new size is double, so the mask just widens: 256 -> 512 gives mask 511.
  	  m_modulo.m_modulo = newIndex - 1;
	}

	Node[] copy = new Node[newIndex];

	// Unwraps the ring: slots from defragIndex to startIndex go first, then slots 0 to
	// defragIndex, so the old head lands at 0.
	int distance = startIndex - defragIndex;
	System.arraycopy(m_nodes, defragIndex, copy, 0, distance);
	if (defragIndex > 0)
	{
	  System.arraycopy(m_nodes, 0, copy, distance, defragIndex);
	}

	m_nodes = copy;

	if (m_log.isLoggingEnabledForDebug())
	{
	  m_log.debug("[" + getClass().getName() + "::<" + hashCode()
				  + "," + m_synchro +">]: growing to " + newIndex
				  + "/" + m_nodeCount + ".");
	}
  }

  private static class BitwiseAnd extends Modulo
  {
	BitwiseAnd(int and) { super(and); }

	int mod(int value)
	{
	  return value & m_modulo;
	}
  }

  private static class Remainder extends Modulo
  {
	Remainder(int rem) { super(rem); }

	int mod(int value)
	{
	  return value % m_modulo;
	}
  }

  /**
   * calculates buffer indices modulo the buffer size
   */
  protected static abstract class Modulo
  {
	protected int m_modulo;

	Modulo(int modulo)
	{
	  m_modulo = modulo;
	}

	abstract int mod(int value);
  }
}
