/*
 * Wraps another NodeQueue and forwards each queue operation defined here to it, with the same
 * arguments and the same return value. A subclass can therefore override only the operations it
 * needs to alter, and every other call keeps the wrapped queue's behaviour. The wrapped queue is
 * the only state held here. Queue state such as the saved, self-included and immediate flags, the
 * node counts and the stored content lives in the wrapped queue. getNodeQueue exposes that queue
 * so callers can reach it directly.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;

public abstract class DelegatingNodeQueue
  implements NodeQueue
{
  /**
   * Receives every forwarded call; it is set once in the constructor and never reassigned in this
   * class.
   */
  private NodeQueue m_nodeQueue;
  
  /**
   * Stores the given queue as is, without a null check; every forwarding method dereferences it,
   * so a null queue makes the first forwarded call throw a NullPointerException.
   */
  protected DelegatingNodeQueue( NodeQueue nodeQueue )
  {
    m_nodeQueue = nodeQueue;
  }

  /**
   * Like every method below except getNodeQueue, this only passes its arguments through; any
   * exception the wrapped queue throws reaches the caller unchanged.
   */
  public boolean hasNext( Node selectedNode, Context context )
    throws TLException
  {
    return m_nodeQueue.hasNext( selectedNode, context );
  }

  public Node next( Context context, boolean includeAttributes )
    throws TLException
  {
    return m_nodeQueue.next( context, includeAttributes );
  }

  public void storeAll( Node selectedNode, CachedStorageState state, OutputSequence target, int baseDepth )
    throws TLException
  {
    m_nodeQueue.storeAll( selectedNode, state, target, baseDepth );
  }
  
  public void add( Node newNode )
  {
    m_nodeQueue.add( newNode );
  }

  public void addContext( Node contextNode )
  {
    m_nodeQueue.addContext( contextNode );
  }
  
  public void end( int nodeIndex, int depth )
  {
    m_nodeQueue.end( nodeIndex, depth );
  }

  public void ensureInContext( Context context )
    throws TLException
  {
    m_nodeQueue.ensureInContext( context );
  }

  public void setComplete()
  {
    m_nodeQueue.setComplete();
  }

  public Node peek()
    throws TLException
  {
    return m_nodeQueue.peek();
  }

  public boolean isOnlyContainer( int nodeIndex, int depth, boolean immediate )
    throws TLException
  {
    return m_nodeQueue.isOnlyContainer( nodeIndex, depth, immediate );
  }
  
  public void release( boolean releaseResources )
  {
    m_nodeQueue.release( releaseResources );
  }

  public void reset( Node contextNode )
  {
    m_nodeQueue.reset( contextNode );
  }
  
  public void saveCurrent()
  {
    m_nodeQueue.saveCurrent();
  }
  public void saveAll()
  {
    m_nodeQueue.saveAll();
  }
  public void includeSelf()
  {
    m_nodeQueue.includeSelf();
  }
  public Node contentAt( CachedStorageState state, OutputSequence target, Node selectedNode, int offset )
    throws TLException
  {
    return m_nodeQueue.contentAt( state, target, selectedNode, offset );
  }
  public boolean isEmptyAt( Node selectedNode, int offset )
    throws TLException
  {
    return m_nodeQueue.isEmptyAt( selectedNode, offset );
  }
  public boolean isCurrentSaved()
  {
    return m_nodeQueue.isCurrentSaved();
  }
  public boolean areAllSaved()
  {
    return m_nodeQueue.areAllSaved();
  }
  public boolean isSelfIncluded()
  {
    return m_nodeQueue.isSelfIncluded();
  }
  /**
   * Forwards to getContextNodeCount of the wrapped queue.
   */
  public int getContextNodeCount()
  {
    return m_nodeQueue.getContextNodeCount();
  }
  public int getNodeCount()
  {
    return m_nodeQueue.getNodeCount();
  }
  public boolean mustBeImmediate()
  {
    return m_nodeQueue.mustBeImmediate();
  }
  public void markAsNonImmediate()
  {
    m_nodeQueue.markAsNonImmediate();
  }
  public Node nextContentNode( CachedStorageState state, OutputSequence target, Node selectedNode, boolean immediate )
    throws TLException
  {
    return m_nodeQueue.nextContentNode( state, target, selectedNode, immediate );
  }
  public void ensureMoreContent()
    throws TLException
  {
    m_nodeQueue.ensureMoreContent();
  }
  
  /**
   * Final, so a subclass cannot substitute another queue here; calls made straight on the returned
   * queue skip any overrides a subclass adds.
   */
  public final NodeQueue getNodeQueue()
  {
    return m_nodeQueue;
  }
}
