/*
 * An iterator that is always empty, shared as one instance for every element type.
 */
package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The iterator over nothing.
 */
public final class NullIterator<T> implements Iterator<T> {
	private static final NullIterator<Object> INSTANCE = new NullIterator<Object>();

	private NullIterator() {
	}

	/**
	 * Returns the shared instance.
	 */
	@SuppressWarnings("unchecked")
	public static <T> NullIterator<T> getInstance() {
		// The unchecked cast cannot fail at use, since no element is ever returned.
		return (NullIterator<T>) INSTANCE;
	}

	public boolean hasNext() {
		return false;
	}

	public T next() {
		throw new NoSuchElementException();
	}
}
