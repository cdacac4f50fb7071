package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the items of one iterator, then of each of the others in turn.
 */
public class ChainedIterator<T> implements Iterator<T> {
	private final Iterator<? extends T>[] m_rest;
	private Iterator<? extends T> m_current;
	private int m_nextIndex;

	public ChainedIterator(final Iterator<? extends T> first, final Iterator<? extends T>[] rest) {
		m_current = first;
		m_rest = rest;
	}

	public boolean hasNext() {
		// Skips empty iterators. m_nextIndex only grows, so each of rest is entered once and
		// exhausted ones are never revisited.
		while (!m_current.hasNext()) {
			if (m_nextIndex >= m_rest.length) {
				return false;
			}
			m_current = m_rest[m_nextIndex++];
		}
		return true;
	}

	public T next() {
		// hasNext() first moves to the next non-empty iterator, so m_current has an item to read.
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return m_current.next();
	}
}
