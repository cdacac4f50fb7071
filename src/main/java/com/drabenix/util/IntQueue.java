package com.drabenix.util;

import java.util.Arrays;

/**
 * A first-in first-out queue of ints. Reads past the end give -1. Once saving is on
 * ({@link #saveAll()} or the constructor), dequeued items are kept so that {@link #reset()} can
 * rewind to the first item.
 */
public class IntQueue {
	private int[] m_items = new int[16];
	private int m_head;
	private int m_tail;
	private boolean m_saveAll;

	/**
	 * @param saveAll True to keep dequeued items for {@link #reset()}.
	 */
	public IntQueue(final boolean saveAll) {
		m_saveAll = saveAll;
	}

	/**
	 * Turns on keeping dequeued items.
	 */
	public void saveAll() {
		m_saveAll = true;
	}

	public void enqueue(final int item) {
		if (m_tail == m_items.length) {
			// With saving off, dequeued slots are reclaimed by sliding the live items to the
			// front: head 10 and tail 16 move 6 items and leave tail at 6.
			if (!m_saveAll && m_head > 0) {
				System.arraycopy(m_items, m_head, m_items, 0, m_tail - m_head);
				m_tail -= m_head;
				m_head = 0;
			} else {
				// With saving on, the items before the head must stay for reset, so the array
				// doubles instead.
				m_items = Arrays.copyOf(m_items, m_items.length << 1);
			}
		}
		m_items[m_tail++] = item;
	}

	/**
	 * Removes and returns the first item, or returns -1 when the queue is empty.
	 */
	public int dequeue() {
		return m_head < m_tail ? m_items[m_head++] : -1;
	}

	/**
	 * Returns the first item, or -1 when the queue is empty.
	 */
	public int peek() {
		return peek(0);
	}

	/**
	 * Returns the item n places after the first, or -1 when there is none.
	 */
	public int peek(final int n) {
		return m_head + n < m_tail ? m_items[m_head + n] : -1;
	}

	/**
	 * Returns the number of items not yet dequeued.
	 */
	public int size() {
		return m_tail - m_head;
	}

	/**
	 * Removes every item, saved ones too.
	 */
	public void clear() {
		// This drops saved items too, so a reset afterwards rewinds to nothing.
		m_head = 0;
		m_tail = 0;
	}

	/**
	 * Puts the dequeued (saved) items back at the head.
	 */
	public void reset() {
		assert m_saveAll : "IntQueue::reset(): items not saved.";
		// Valid only with saving on, because otherwise enqueue may have overwritten dequeued
		// slots.
		m_head = 0;
	}

	/**
	 * Returns a reader positioned at the first item not yet dequeued.
	 */
	public Iterator getIterator() {
		return new Iterator();
	}

	/**
	 * A position in the queue kept by a reader.
	 */
	public class Iterator {
		/**
		 * Returns the queue this reader reads.
		 */
		public IntQueue getQueueBeingIteratedOver() {
			return IntQueue.this;
		}
	}
}
