package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The iterator over the items of an array, in order.
 */
public class ArrayIterator<T> implements Iterator<T> {
	private final T[] m_items;
	private final int m_count;
	private int m_next;

	public ArrayIterator(final T[] items) {
		this(items, items.length);
	}

	/**
	 * Iterates over the first count items.
	 */
	public ArrayIterator(final T[] items, final int count) {
		m_items = items;
		// count must not exceed items.length, or next() fails with ArrayIndexOutOfBoundsException.
		m_count = count;
	}

	public boolean hasNext() {
		return m_next < m_count;
	}

	public T next() {
		if (m_next >= m_count) {
			throw new NoSuchElementException();
		}
		return m_items[m_next++];
	}
}
