/*
 * Yields its single item once, even a null one, then reports no more.
 */
package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The iterator over one item.
 */
public class SingletonIterator<T> implements Iterator<T> {
	private T m_item;
	private boolean m_hasNext = true;

	public SingletonIterator(final T item) {
		m_item = item;
	}

	public boolean hasNext() {
		return m_hasNext;
	}

	public T next() {
		if (!m_hasNext) {
			throw new NoSuchElementException();
		}
		m_hasNext = false;
		final T item = m_item;
		// Dropping the reference lets the item be collected while the iterator is still held.
		m_item = null;
		return item;
	}
}
