package com.drabenix.util;

/**
 * An int that can be changed by the code it is passed to.
 */
public class MutableInteger {
	private int m_value;

	public MutableInteger(final int value) {
		m_value = value;
	}

	public int getValue() {
		return m_value;
	}

	public void setValue(final int value) {
		m_value = value;
	}

	/**
	 * Adds one.
	 */
	public void increment() {
		// Wraps from Integer.MAX_VALUE to Integer.MIN_VALUE without error.
		m_value++;
	}
}
