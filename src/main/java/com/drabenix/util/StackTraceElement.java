package com.drabenix.util;

/**
 * One line of an execution stack trace: the description of an {@link ExecutionUnit}.
 */
public class StackTraceElement {
	/**
	 * Shadows java.lang.StackTraceElement within this package.
	 */
	private final String m_description;

	public StackTraceElement(final CharSequence description) {
		// A null description is stored as "null".
		m_description = String.valueOf(description);
	}

	public String toString() {
		return m_description;
	}
}
