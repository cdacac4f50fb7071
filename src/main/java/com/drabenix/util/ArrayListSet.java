package com.drabenix.util;

import java.util.ArrayList;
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
		return !contains(item) && super.add(item);
	}
}
