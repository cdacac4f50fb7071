package com.drabenix.util;

import java.util.HashMap;

/**
 * Keeps one shared copy of equal character sequences.
 */
public class StringPool {
	private final HashMap<CharArrayReference, CharArrayReference> m_pool = new HashMap<CharArrayReference, CharArrayReference>();

	/**
	 * Returns the pooled sequence equal to s, pooling a copy of s the first time.
	 */
	public CharArrayReference get(final CharArrayReference s) {
		// A null sequence gives null and is never pooled.
		if (s == null) {
			return null;
		}
		CharArrayReference pooled = m_pool.get(s);
		if (pooled == null) {
			// A forced copy, so the pooled key owns its characters and later writes to the
			// caller's array cannot change it.
			pooled = s.copy(true);
			m_pool.put(pooled, pooled);
		}
		return pooled;
	}
}
