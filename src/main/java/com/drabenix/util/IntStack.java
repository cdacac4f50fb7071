package com.drabenix.util;

import java.util.Arrays;

/**
 * An unsynchronized stack of ints.
 */
public class IntStack {
	private int[] m_items;
	private int m_size;

	public IntStack() {
		this(16);
	}

	public IntStack(final int capacity) {
		// At least 1, so doubling on push never stays at 0.
		m_items = new int[Math.max(capacity, 1)];
	}

	public void push(final int item) {
		if (m_size == m_items.length) {
			// Doubles when full: 16, 32, 64.
			m_items = Arrays.copyOf(m_items, m_size << 1);
		}
		m_items[m_size++] = item;
	}

	public int pop() {
		assert m_size > 0 : "IntStack::pop(): stack is empty.";
		return m_items[--m_size];
	}

	public int peek() {
		assert m_size > 0 : "IntStack::peek(): stack is empty.";
		return m_items[m_size - 1];
	}

	/**
	 * Returns the item n places below the top (peek(0) == peek()).
	 */
	public int peek(final int n) {
		assert n >= 0 && n < m_size : "IntStack::peek(): depth out of range.";
		return m_items[m_size - 1 - n];
	}

	public boolean isEmpty() {
		return m_size == 0;
	}

	public void clear() {
		m_size = 0;
	}

	public int size() {
		return m_size;
	}

	public int getSize() {
		return m_size;
	}

	/**
	 * Returns the backing array; the first getSize() items, bottom first, are the stack.
	 */
	public int[] getArray() {
		// Slots at getSize() and above hold stale values from earlier pops.
		return m_items;
	}
}
