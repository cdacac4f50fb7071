package com.drabenix.util;

import java.util.BitSet;

/**
 * A growable set of non-negative ints kept as bits.
 */
public class BitVector {
	/**
	 * The bits.
	 */
	protected final BitSet m_bits;

	public BitVector() {
		this(64);
	}

	public BitVector(final int size) {
		m_bits = new BitSet(size);
	}

	/**
	 * Creates a vector from its words: bit i is bit (i % 32) of words[i / 32], low bit first.
	 */
	public BitVector(final int[] words) {
		this(words.length * 32);
		for (int i = 0; i < words.length * 32; i++) {
			// i >>> 5 picks the word and i & 31 the bit; e.g. bit 33 is bit 1 of words[1].
			if ((words[i >>> 5] >>> (i & 31) & 1) != 0) {
				m_bits.set(i);
			}
		}
	}

	public void set(final int index) {
		m_bits.set(index);
	}

	/**
	 * Sets the bits from first to last, both included.
	 */
	public void set(final int first, final int last) {
		// The upper bound of BitSet is exclusive, hence last + 1; set(2, 4) sets 2, 3 and 4.
		m_bits.set(first, last + 1);
	}

	public boolean test(final int index) {
		return m_bits.get(index);
	}

	public void clear() {
		m_bits.clear();
	}

	/**
	 * Returns the number of bits the vector spans (one past the highest set bit).
	 */
	public int getSize() {
		// This is not the capacity: a vector created with size 64 and no bits set has size 0.
		return m_bits.length();
	}

	/**
	 * Keeps only the bits also set in other.
	 */
	public void intersectLocal(final BitVector other) {
		m_bits.and(other.m_bits);
	}

	/**
	 * Adds the bits set in other.
	 */
	public void unionLocal(final BitVector other) {
		m_bits.or(other.m_bits);
	}

	/**
	 * Clears one bit.
	 */
	public void unset(final int index) {
		m_bits.clear(index);
	}

	/**
	 * Returns the number of set bits.
	 */
	public int count() {
		return m_bits.cardinality();
	}

	/**
	 * Returns the first set bit at or after from, or -1.
	 */
	public int nextSetBit(final int from) {
		return m_bits.nextSetBit(from);
	}

	/**
	 * Returns a new vector with the bits set in this one.
	 */
	public BitVector copy() {
		// Sized to the highest set bit; the BitSet grows as needed afterwards.
		final BitVector copy = new BitVector(m_bits.length());
		copy.m_bits.or(m_bits);
		return copy;
	}

	/**
	 * Returns a new vector with the bits set in this one or other; this one is unchanged.
	 */
	public BitVector union(final BitVector other) {
		final BitVector result = copy();
		result.unionLocal(other);
		return result;
	}

	/**
	 * Returns a new vector with the bits set in both; this one is unchanged.
	 */
	public BitVector intersect(final BitVector other) {
		final BitVector result = copy();
		result.intersectLocal(other);
		return result;
	}

	/**
	 * Clears the bits set in other.
	 */
	public void minusLocal(final BitVector other) {
		m_bits.andNot(other.m_bits);
	}

	/**
	 * Equal to any vector with the same bits set.
	 */
	public boolean equals(final Object o) {
		// Capacity is ignored; only the set bits count.
		return o instanceof BitVector && m_bits.equals(((BitVector) o).m_bits);
	}

	public int hashCode() {
		return m_bits.hashCode();
	}

	public Iterator iterator() {
		return new Iterator();
	}

	/**
	 * Walks the set bits in increasing order.
	 */
	public class Iterator {
		private int m_next = 0;

		/**
		 * Returns the next set bit, or -1 when there is none.
		 */
		public int next() {
			// A negative m_next marks the end, so calls after exhaustion keep returning -1 without
			// searching.
			final int i = m_next < 0 ? -1 : m_bits.nextSetBit(m_next);
			m_next = i < 0 ? -1 : i + 1;
			return i;
		}
	}
}
