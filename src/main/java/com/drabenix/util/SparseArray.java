package com.drabenix.util;

import java.util.HashMap;

/**
 * An array of objects indexed by ints that may be far apart.
 */
public class SparseArray {
	private final HashMap<Integer, Object> m_items = new HashMap<Integer, Object>();

	public void set(final int index, final Object item) {
		// Memory grows with the number of items set, not with the largest index. Setting null
		// reads back the same as never setting.
		m_items.put(index, item);
	}

	/**
	 * Returns the item at index, or null when none was set.
	 */
	public Object elementAt(final int index) {
		return m_items.get(index);
	}
}
