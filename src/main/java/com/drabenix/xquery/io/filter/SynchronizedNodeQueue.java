/*
 * Wraps another node queue so that calls made from different threads do not interleave: most queue
 * operations forward to the delegate while holding the monitor of the shared queue mediator. The
 * constructor asserts that the mediator is not synchronous. A few flag setters and getters forward
 * without taking that lock. Every add and addContext also counts toward a periodic check of the
 * current thread's interrupt flag, which ends the query with QueryTerminatedException.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.QueryTerminatedException;

public final class SynchronizedNodeQueue extends DelegatingNodeQueue {

   /**
    * Serves as the lock for every synchronized block here, so these calls also exclude any other
    * code that synchronizes on the same mediator.
    */
   private final QueueMediator m_queueMediator;
   /**
    * Number of add and addContext calls since the last interrupt check; it only changes while the
    * mediator lock is held.
    */
   private int m_accumulated;

   /**
    * Once this number of nodes have been accumulated, we check if the
    * thread has been interrupted.
    **/
   private static final int CHECK_INTERVAL = 4096;

   public SynchronizedNodeQueue(final QueueMediator queueMediator, final NodeQueue parent) {
      super(parent);
      assert queueMediator != null;
      assert parent != null;
      // These preconditions are checked only when assertions are enabled.
      assert queueMediator.isSynchronous() == false;

      m_queueMediator = queueMediator;
   }

   @Override
   public final boolean hasNext(final Node node, final Context context) throws TLException {
      synchronized (m_queueMediator) {
         return super.hasNext(node, context);
      }
   }

   @Override
   public final Node next(final Context context, final boolean advance) throws TLException {
      synchronized (m_queueMediator) {
         return super.next(context, advance);
      }
   }

   @Override
   public final void storeAll(final Node node, final CachedStorageState state, final OutputSequence output, final int baseDepth) throws TLException {
      synchronized (m_queueMediator) {
         super.storeAll(node, state, output, baseDepth);
      }
   }

   @Override
   public final void add(final Node node) {
      synchronized (m_queueMediator) {
         // The check runs before the delegate add, so if it throws, this node is never queued.
         checkAccumulated();
         super.add(node);
      }
   }

   @Override
   public final void addContext(final Node node) {
      synchronized (m_queueMediator) {
         // Context nodes count toward the same interval as plain nodes.
         checkAccumulated();
         super.addContext(node);
      }
   }

   @Override
   public final void end(final int depth, final int extent) {
      synchronized (m_queueMediator) {
         super.end(depth, extent);
      }
   }

   @Override
   public final void ensureInContext(final Context context) throws TLException {
      synchronized (m_queueMediator) {
         super.ensureInContext(context);
      }
   }

   @Override
   public final void setComplete() {
      synchronized (m_queueMediator) {
         super.setComplete();
      }
   }

   @Override
   public final Node peek() throws TLException {
      synchronized (m_queueMediator) {
         return super.peek();
      }
   }

   @Override
   public final boolean isOnlyContainer(final int order, final int depth, final boolean sorted) throws TLException {
      synchronized (m_queueMediator) {
         return super.isOnlyContainer(order, depth, sorted);
      }
   }

   @Override
   public final void release(final boolean areAllSaved) {
      synchronized (m_queueMediator) {
         super.release(areAllSaved);
      }
   }

   @Override
   public final void reset(final Node start) {
      synchronized (m_queueMediator) {
         super.reset(start);
      }
   }

	@Override
	public final void saveCurrent() {
		// Forwarded without taking the mediator lock, as are the other flag methods below that
		// have no synchronized block.
		super.saveCurrent();
	}

	@Override
	public final void saveAll() {
		super.saveAll();
	}

	@Override
	public final void includeSelf() {
		super.includeSelf();
	}

	@Override
	public final Node contentAt(final CachedStorageState state, final OutputSequence output, final Node contentFor, final int offset) throws TLException {
      // Content lookup is done under the lock, like every call that reads the queued nodes.
      synchronized (m_queueMediator) {
         return super.contentAt(state, output, contentFor, offset);
      }
	}

	@Override
	public final boolean isEmptyAt(final Node node, final int offset) throws TLException {
      synchronized (m_queueMediator) {
         return super.isEmptyAt(node, offset);
      }
	}

	@Override
	public final boolean isCurrentSaved() {
		return super.isCurrentSaved();
	}

	@Override
	public final boolean areAllSaved() {
		return super.areAllSaved();
	}

	@Override
	public final boolean isSelfIncluded() {
		return super.isSelfIncluded();
	}

	@Override
	public final int getContextNodeCount() {
		synchronized (m_queueMediator) {
			return super.getContextNodeCount();
		}
	}

	@Override
	public final int getNodeCount() {
		synchronized (m_queueMediator) {
			return super.getNodeCount();
		}
	}

   @Override
   public final void markAsNonImmediate() {
      synchronized (m_queueMediator) {
         super.markAsNonImmediate();
      }
   }

   @Override
   public final boolean mustBeImmediate() {
      return super.mustBeImmediate();
   }

   @Override
   public Node nextContentNode(final CachedStorageState state, final OutputSequence output, final Node node, final boolean stride) throws TLException{
      synchronized (m_queueMediator) { 
         return super.nextContentNode(state, output, node, stride);
      }
   }

   @Override
   public void ensureMoreContent() throws TLException {
      synchronized (m_queueMediator) {
         super.ensureMoreContent();
      }
   }

   private void checkAccumulated() {
      // The counter is pre-incremented, so the 4096th call since the last check triggers it; with
      // no interrupt, calls 4096, 8192 and so on check the flag.
      if (++m_accumulated == CHECK_INTERVAL) {
         m_accumulated = 0;
         // Thread.isInterrupted reads the interrupt flag without clearing it, so it stays set for
         // later checks.
         if (Thread.currentThread().isInterrupted() == true) {
            // The exception leaves through the synchronized block of add or addContext, which
            // releases the mediator lock as it propagates.
            throw new QueryTerminatedException();
         }
      }
   }
}
