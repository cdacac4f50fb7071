/*
 * Holds two values fixed at construction; either may be null.
 */
package com.drabenix.util;

/**
 * Two values kept together.
 */
public class Pair<A, B> {
	private final A m_key;
	private final B m_value;

	public Pair(final A key, final B value) {
		m_key = key;
		m_value = value;
	}

	public A getKey() {
		return m_key;
	}

	public B getValue() {
		return m_value;
	}
}
