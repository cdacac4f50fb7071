package com.drabenix.error;

/**
 * Thrown when there is an underlying exception that cannot have a finer
 * exception class thrown.
 * 
 */

public class XqRuntimeException extends TLRuntimeException {
	
	/**
	 * Contains the lexical start of the expression being run/compiled when this error is thrown.
	 */
	private int m_start;
	/**
	 * Contains the lexical end of the expression being run/compiled when this error is thrown.
	 */
	private int m_end;
	
	/**
	 * @see TLRuntimeException#TLRuntimeException(String, String)
	 */
	public XqRuntimeException(final String errorCode, final String xqCode) {
		super(errorCode, xqCode);
		// -1 in both offsets means no source position has been recorded.
		m_start = -1;
		m_end = -1;
	}

	/**
	 * @see TLRuntimeException#TLRuntimeException(String, String, Throwable)
	 */
	public XqRuntimeException(final String errorCode, final String xqCode, final Throwable cause) {
		super(errorCode, xqCode, cause);
		m_start = -1;
		m_end = -1;
	}

	/**
	 * Sets the start location of the expression being run when this error is thrown.
	 * @param start The start of the expression being run.
	 * @param end The end of the expression being run.
	 */
	public final void setLexicalOffsets(final int start, final int end) {
		// Both offsets are stored without any range or ordering check.
		m_start = start;
		m_end = end;
	}
	
	/**
	 * Returns the start location of the expression being run when this error is thrown.
	 * @return The start of the expression being run when this error was thrown.
	 */
	public final int getLexicalStart() {
		return m_start;
	}
	
	/**
	 * Returns the end location of the expression being run when this error is thrown.
	 * @return The end of the expression being run when this error was thrown.
	 */
	public final int getLexicalEnd() {
		return m_end;
	}
}
