package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.IntStack;

/**
 * An internal class used to implement parent and
 * ancestor and preceding XPath axes.
 **/
public class ReverseNodeQueue extends DelegatingNodeQueue {

   /**
    * Holds indices into m_accumulated for the chain of context nodes enclosing the current
    * position, deepest on top; the depths strictly increase from bottom to top.
    */
   private final IntStack m_contextStack;

   //
   // Stores a queue of active context nodes and the counter value at the time the
   // node was added as a context node.
   //
   private Node[] m_accumulated;

   //
   // Head, tail and current point to first active node, the next free entry
   // in m_accumulated[], and the next node to be tested.
   //
   private int m_modulo;     // Allows for fast modulo calculation on 2^n.
   /**
    * Wrapping on the tail is done with "& m_modulo", so the array length must stay a power of two;
    * it starts at 256 and only ever doubles.
    */
   private int m_count;      // Count of number of nodes accumulated.
   private int m_head, m_tail, m_current;

   //
   // True if a node at the context position itself is accepted.
   //
   private boolean m_isSelfAxis;

   //
   // Last node added, used to skip duplicates.
   //
   private Node m_last;

   //
   // True when all input has been consumed.
   //
   private boolean m_areAllSaved;

   //
   // Tail position below which accumulated nodes are no longer cleared.
   //
   private int m_verified;

   //
   // Linked list of chained queues.
   //
   private ReverseNodeQueue m_next;

   //
   // True if this is a parent axis.
   //
   private boolean m_isParent;

   //
   // Context node to test, or NO_CONTEXT or null if no evaluation is required.
   //
   private /*@ nullable @*/ Node m_context;

   // The parent's latest context node: on an -or-self axis it is kept like its ancestors.
   private /*@ nullable @*/ Node m_parentContext;
   
   // Set to true when the step is read without positions: the queue then answers in document
   // order and each node once per reading (m_answered holds the counters answered).
   private final boolean m_eliminateDuplicates;
   private final BitVector m_answered = new BitVector();

   private static final int CHUNK_SIZE = 256;

   /**
    * An isParent queue accepts a context only when it sits exactly one level above the position
    * being tested; isSelfAxis lets a context at the same counter as the position count as well.
    */
   public ReverseNodeQueue(final NodeQueue parent, final boolean isParent, final boolean isSelfAxis, final boolean eliminateDuplicates) {
      super(parent);

      m_isParent = isParent;
      m_isSelfAxis = isSelfAxis;
      m_eliminateDuplicates = eliminateDuplicates;
      m_contextStack = new IntStack();
      m_accumulated = new Node[CHUNK_SIZE];
      m_modulo = CHUNK_SIZE - 1;
   }

   @Override
   public final boolean hasNext(final Node node, final Context context) {
      if (m_eliminateDuplicates)
         return firstInOrder(context) != null;
      Node next = null;
      while (true) {
         accumulateNext(context);
         // Scans from the top of the stack downwards and, on the parent axis, skips any context
         // that is not exactly one level shallower than the current depth.
         for(int i = 0; i < m_contextStack.size(); i++) {
            final int idx = m_contextStack.peek(i);
            next = m_accumulated[idx];
            if ((!m_isParent || next.getDepth() + 1 == context.getDepth())
                  && context.getModelPosition() - next.m_counter <= next.m_extent)
               break;
            else next = null;
         }
         // Accept the node only if the context lies within its extent.
         if (next == null || context.getModelPosition() - next.m_counter <= next.m_extent)
            return next != null;
         next = null;
      }
   }

   @Override
   public final Node next(final Context context, final boolean advance) {
      if (m_eliminateDuplicates) {
         m_context = firstInOrder(context);
         if (m_context != null) {
            m_answered.set(m_context.m_counter);
            super.reset(m_context);
         }
         return m_context;
      }
      Node next;
      do {
         //
         // The current context node is not active.
         //
         accumulateNext(context);
         //
         // Get the top of the stack.
         //
         m_context = null;
         // Pops contexts until one applies, so a context that does not qualify is lost for any
         // later call.
         while(m_contextStack.isEmpty() == false) {
            final int idx = m_contextStack.pop();
            m_context = m_accumulated[idx];
            if (m_isParent == false || m_context.getDepth() + 1 == context.getDepth()) {
               //
               // This node might have some matches.
               //
               super.reset(m_context);
               next = m_context;
               break;
            } else
               m_context = null;
         }
         next = m_context;
      } while (next != null && context.getModelPosition() - next.m_counter > next.m_extent);
      return next;
   }

   @Override
   public final void add(final Node node) {
      // Only an immediate repeat is skipped; the same node arriving again after a different node
      // is added twice.
      if (m_last != node) {
         m_last = node; // Cache this node to stop duplicates (same node can be matched by many expressions).
         super.add(node);
      }
   }

   @Override
   public final void addContext(final Node node) {
      if (m_last != node) {
         m_last = node; // Cache this node to stop duplicates (same node can be matched by many expressions).
         //
         // If we pop off a number of nodes and then another context
         // node from a different branch becomes visible, then we must
         // remove it, as we cannot accumulate two sets of nodes along
         // different branches. An example is:
         // A<br/>
         // A<br/>B
         //
         // This is why we delay the storing of node until we know
         // that the current node is not a child of a popped node.
         //
         verify(node);
         super.addContext(node);
         // When the queue is full, head equals tail, so the wrapped run from head to the end is
         // copied first and the run before head is placed after it, restoring order.
         if (m_count ==  m_accumulated.length) {
            // Double the capacity of the queue.
            final Node [] expanded = new Node[m_accumulated.length << 1];
            // With everything saved nothing is ever discarded, so the live entries already run
            // from zero up to m_count.
            if (m_areAllSaved) {
               System.arraycopy(m_accumulated, 0, expanded, 0, m_count);
               m_tail = m_count;
            } else {
               // Move the wrapped list to the start of the expanded array.
               final int partialLength = m_count - m_head;
               System.arraycopy(m_accumulated, m_head, expanded, 0, partialLength);
               System.arraycopy(m_accumulated, 0, expanded, partialLength, m_head);
               m_current -= m_head;
               m_head = 0;
               m_tail = m_count;
            }
            m_accumulated = expanded;
            // Keeps the mask one below the new power-of-two length, for example 255 becomes 511.
            m_modulo = ((m_modulo + 1) << 1) - 1;
         }
         m_accumulated[m_tail] = node;
         m_tail = (m_tail + 1) & m_modulo; // Roll around the end of the array
         m_count++;
         if (m_isSelfAxis && node == m_parentContext)
            m_verified = m_tail;
      }
   }

   @Override
   public final void release(final boolean areAllSaved) {
      m_current = 0;
      m_count = 0;
      m_head = 0;
      m_tail = 0;
      if (areAllSaved) {
         // Once all nodes are saved, the array is let go; the queue cannot take more context nodes
         // until something replaces it.
         m_accumulated = null;
      }
      m_contextStack.clear();
      m_answered.clear();
      m_verified = 0;
      super.release(areAllSaved);
   }

   @Override
   public final void reset(final Node start) {
      int startDepth = -1;
      boolean pass = false;
      m_context = null;
      while (m_areAllSaved ? m_current != 0 : m_current != m_head) {
         // Walks backwards from m_current to find the newest context at or before start, then
         // carries on through shallower ancestors in other branches. Tested first, so a walk
         // starting at the oldest node does not roll around onto newer ones.
         final Node node = m_accumulated[m_current];
         if (node == null) {
            if (m_current == m_head)
               break;
         }
         else {
            if (pass) {
               // match in a different branch.
               if (node.getDepth() < startDepth)
                  startDepth = node.getDepth();
               else if (m_eliminateDuplicates) {
                  break;
               }
            }
            else if (node.m_counter <= start.m_counter) {
               pass = true; // Found starting point in the context tree.
               startDepth = node.getDepth();
            }
         }
         --m_current;
         if (m_current < 0)
            m_current = m_modulo; // roll around
      }
      super.reset(m_current != m_head ? m_accumulated[m_current] : FilteredInputSequence.NO_CONTEXT);
   }

   @Override
   public final void saveAll() {
      super.saveAll();
      m_areAllSaved = true;
   }

   @Override
   public boolean isOnlyContainer(final int order, final int depth, final boolean sorted) throws TLException {
      // Only the parent axis restricts containment, and only to nodes one level below the active
      // context.
      return (m_isParent == false) ||  (m_context != null && m_context.getDepth() + 1 == depth);
   }

   /**
    * Called from the parent axis.
    **/
   public final void onParentContext(final Node node) {
      // Keep everything that has been added so far from being cleared.
      m_verified = m_tail;
      m_parentContext = node;
      // Passes the marker along the chain so that every linked queue keeps its own tail.
      if (m_next != null)
         m_next.onParentContext(node);
   }

   /**
    * Links this queue after next and returns next as the new start of the chain.
    */
   public final ReverseNodeQueue chain(final ReverseNodeQueue next) {
      next.m_next = this;
      return next;
   }

   /**
    * Moves every accumulated node up to the current position onto the context stack, popping
    * entries that are as deep or deeper, since those are on branches that have already closed.
    */
   private void accumulateNext(final Context context) {
      final int position = context.getModelPosition();
      //
      // If the top of the stack matches the current context then grab it.
      //
      if (m_contextStack.isEmpty() == true || position > peekAccumulated().m_counter) {
         //
         // Scan current nodes to see what is after the current context.
         //
         int i = m_current;
         int depth = Integer.MIN_VALUE;
         while (i != m_tail) {
            final Node node = m_accumulated[i];
            if (node != null) {
               if (node.m_counter > position
                   || (node.m_counter == position && m_isSelfAxis == false)) {
                     break;
               }
               final int thisDepth = node.getDepth();
               //
               // No nodes at this depth or greater, so discard.
               //
               if (thisDepth <= depth) {
                  //
                  // Throw away depths >= to this depth.
                  //
                  while (thisDepth <= depth) {
                     m_contextStack.pop();
                     depth = m_contextStack.isEmpty() ? Integer.MIN_VALUE : peekAccumulated().getDepth();
                  }
                  // An empty stack means nothing before i can enclose a later position, so those
                  // slots are freed unless everything has to be kept.
                  if (m_areAllSaved == false && m_contextStack.isEmpty() == true) {
                     //
                     // Throw away accumulated nodes before this node.
                     //
                     int j = m_current;
                     while (j < i) {
                        m_accumulated[j] = null;
                        m_count--;
                        ++j;
                     }
                     m_current = i;
                     m_head = i;
                  }
               }
               m_contextStack.push(i);
               depth = thisDepth;
            }
            i = (i + 1) & m_modulo;
         }
         m_current = i;
      }
   }

   /**
    * Called when the step is read again from its start: every node may be answered again.
    */
   public final void forgetAnswered() {
      m_answered.clear();
   }

   /**
    * Finds the outermost context on the stack that applies to the current position and was not
    * answered yet, so the contexts of one path come in document order and each node once.
    */
   private Node firstInOrder(final Context context) {
      accumulateNext(context);
      for (int i = m_contextStack.size() - 1; i >= 0; i--) {
         final Node node = m_accumulated[m_contextStack.peek(i)];
         if (!m_answered.test(node.m_counter) && (!m_isParent || node.getDepth() + 1 == context.getDepth())
               && context.getModelPosition() - node.m_counter <= node.m_extent)
            return node;
      }
      return null;
   }

   private Node peekAccumulated() {
      assert m_contextStack.isEmpty() == false;
      return m_accumulated[m_contextStack.peek()];
   }

   /**
    * Removes entries from the tail that are as deep as or deeper than the new node, stopping at
    * m_verified so that entries already protected for the parent axis stay.
    */
   private void verify(final Node next) {
      //
      // Clear out earlier nodes that are not shallower than the new node.
      //
      final int minDepth = next.getDepth();
      while (m_tail != m_verified) {
         int p = m_tail - 1;
         if (p < 0)
            p = m_modulo;
         if (m_accumulated[p].getDepth() >= minDepth) {
            m_accumulated[p] =  null;
            m_tail = p;
            m_count--;
         } else {
            break;
         }
      }
   }
}
