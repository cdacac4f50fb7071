package com.drabenix.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An unsynchronized stack on an array. {@link #peek(int)} counts from the top: peek(0) is the top.
 */
public class Stack<T> implements Iterable<T> {
	private Object[] m_items;
	private int m_size;

	public Stack() {
		this(16);
	}

	public Stack(final int capacity) {
		// At least 1, so doubling on push never stays at 0.
		m_items = new Object[Math.max(capacity, 1)];
	}

	public void push(final T item) {
		if (m_size == m_items.length) {
			m_items = Arrays.copyOf(m_items, m_size << 1);
		}
		m_items[m_size++] = item;
	}

	@SuppressWarnings("unchecked")
	public T pop() {
		assert m_size > 0 : "Stack::pop(): stack is empty.";
		final T item = (T) m_items[--m_size];
		// Clearing the popped slot keeps the stack from holding a reference to the item.
		m_items[m_size] = null;
		return item;
	}

	@SuppressWarnings("unchecked")
	public T peek() {
		// Returns null on an empty stack, unlike pop and peek(int), which assert.
		return m_size > 0 ? (T) m_items[m_size - 1] : null;
	}

	/**
	 * Returns the item n places below the top (peek(0) == peek()).
	 */
	@SuppressWarnings("unchecked")
	public T peek(final int n) {
		assert n >= 0 && n < m_size : "Stack::peek(): depth out of range.";
		return (T) m_items[m_size - 1 - n];
	}

	/**
	 * Returns the item at index counted from the bottom (elementAt(0) is the first pushed).
	 */
	@SuppressWarnings("unchecked")
	public T elementAt(final int index) {
		assert index >= 0 && index < m_size : "Stack::elementAt(): index out of range.";
		return (T) m_items[index];
	}

	/**
	 * Replaces the item n places below the top, counted as in {@link #peek(int)}.
	 */
	public void replace(final int n, final T item) {
		assert n >= 0 && n < m_size : "Stack::replace(): depth out of range.";
		m_items[m_size - 1 - n] = item;
	}

	/**
	 * Returns the items from the top down.
	 */
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			// Starts at the top as it is when the iterator is made; it reads the live array.
			private int m_next = m_size - 1;

			public boolean hasNext() {
				return m_next >= 0;
			}

			@SuppressWarnings("unchecked")
			public T next() {
				if (m_next < 0) {
					throw new NoSuchElementException();
				}
				return (T) m_items[m_next--];
			}
		};
	}

	public int getSize() {
		return m_size;
	}

	public boolean isEmpty() {
		return m_size == 0;
	}

	public int size() {
		return m_size;
	}

	public void clear() {
		// Nulls the used slots so that cleared items are not held.
		Arrays.fill(m_items, 0, m_size, null);
		m_size = 0;
	}
}
