package com.drabenix.util;

import java.util.HashMap;

/**
 * A map from ints to ints.
 */
public class IntMap {
	private final HashMap<Integer, Integer> m_map = new HashMap<Integer, Integer>();

	/**
	 * Returns the value of key, or defaultValue when it has none.
	 */
	public int get(final int key, final int defaultValue) {
		final Integer value = m_map.get(key);
		// A stored value equal to defaultValue cannot be told apart from a missing key.
		return value != null ? value : defaultValue;
	}

	public void put(final int key, final int value) {
		m_map.put(key, value);
	}
}
