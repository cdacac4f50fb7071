package com.drabenix.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A map from ints to objects; iterates over the values.
 */
public class IntObjectMap<T> implements Iterable<T> {
	private final HashMap<Integer, T> m_map = new HashMap<Integer, T>();

	/**
	 * Maps key to value; returns the value it replaces, or null.
	 */
	public T put(final int key, final T value) {
		return m_map.put(key, value);
	}

	/**
	 * Returns the value of key, or null.
	 */
	public T get(final int key) {
		// Null means absent or mapped to null; containsKey tells the two apart.
		return m_map.get(key);
	}

	public boolean containsKey(final int key) {
		return m_map.containsKey(key);
	}

	public void clear() {
		m_map.clear();
	}

	public Iterator<T> iterator() {
		// Values come in HashMap order, not key order.
		return m_map.values().iterator();
	}
}
