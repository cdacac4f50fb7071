package com.drabenix.util;

/**
 * Decides which candidates to keep.
 */
public interface Filter<T> {
	/**
	 * Returns true when the candidate is kept.
	 */
	boolean accepts(T candidate);
}
