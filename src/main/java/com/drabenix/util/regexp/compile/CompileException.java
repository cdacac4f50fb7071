package com.drabenix.util.regexp.compile;

/**
 * Raised when a regular expression does not follow the XQuery / XML Schema syntax. It knows the
 * pattern and the offset where compiling stopped.
 */
public class CompileException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The pattern that failed to compile.
	 */
	private final String m_pattern;
	/**
	 * The offset in the pattern where the error was found.
	 */
	private final int m_offset;

	/**
	 * Creates the exception for a reason, a pattern and the offset of the error in it.
	 */
	public CompileException(final String reason, final String pattern, final int offset) {
		// The message holds the reason alone; the pattern and offset appear in getAnnotatedForm().
		super(reason);
		m_pattern = pattern;
		// Clamped to [0, pattern length], so the substrings in getAnnotatedForm() cannot throw.
		m_offset = Math.max(0, Math.min(offset, pattern.length()));
	}

	/**
	 * Returns the reason followed by the pattern with ">>>" marking the offset of the error, e.g.
	 * "unbalanced ')' at offset 2: ab>>>)".
	 */
	public String getAnnotatedForm() {
		return getMessage() + " at offset " + m_offset + ": " + m_pattern.substring(0, m_offset) + ">>>"
				+ m_pattern.substring(m_offset);
	}
}
