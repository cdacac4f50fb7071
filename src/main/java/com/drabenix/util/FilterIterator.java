/*
 * Wraps a source iterator and yields only the items the filter accepts; hasNext pulls from the
 * source until one is accepted or the source runs out, holding that item for next.
 */
package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the items of another iterator that a filter accepts.
 */
public class FilterIterator<T> implements Iterator<T> {
	private final Iterator<? extends T> m_source;
	private final Filter<? super T> m_filter;
	private T m_next;
	/**
	 * Tells a held item apart from none, so an accepted null item is still returned.
	 */
	private boolean m_hasNext;

	public FilterIterator(final Iterator<? extends T> source, final Filter<? super T> filter) {
		m_source = source;
		m_filter = filter;
	}

	public boolean hasNext() {
		while (!m_hasNext && m_source.hasNext()) {
			final T candidate = m_source.next();
			if (m_filter.accepts(candidate)) {
				m_next = candidate;
				m_hasNext = true;
			}
		}
		return m_hasNext;
	}

	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Clearing the flag makes the following hasNext pull a fresh item instead of returning
		// this one again.
		m_hasNext = false;
		return m_next;
	}
}
