package com.drabenix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * A list that is also a set: it keeps its items in order (it can be sorted) and adds no duplicate.
 */
public class ArrayListSet<T> extends ArrayList<T> implements Set<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Adds the item unless it is already present.
	 */
	public boolean add(final T item) {
		// contains() scans the list, so each add costs linear time; duplicates are judged by
		// equals().
		return !contains(item) && super.add(item);
	}

	/**
	 * Adds each item unless it is already present.
	 */
	@Override
	public boolean addAll(final Collection<? extends T> items) {
		boolean changed = false;
		for (final T item : items) {
			changed |= add(item);
		}
		return changed;
	}

	/**
	 * Inserts the item at the index unless it is already present.
	 */
	@Override
	public void add(final int index, final T item) {
		if (!contains(item)) {
			super.add(index, item);
		}
	}

	/**
	 * Inserts each item, in order, at the index unless it is already present.
	 */
	@Override
	public boolean addAll(int index, final Collection<? extends T> items) {
		boolean changed = false;
		for (final T item : items) {
			if (!contains(item)) {
				// index advances only for inserted items, which keeps the new ones in their given
				// order; duplicates within items are dropped too.
				super.add(index++, item);
				changed = true;
			}
		}
		return changed;
	}
}
