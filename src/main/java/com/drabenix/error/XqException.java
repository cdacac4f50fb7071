package com.drabenix.error;

/**
 * Base class used as the basis for the majority of the XQuery specific errors, recording
 * the lexical offsets of the expression being compiled when the error is thrown.
 */

public class XqException extends TLException {
	
	/**
	 * Contains the lexical start of the expression being compiled when this error is thrown.
	 */
	private int m_start;
	/**
	 * Contains the lexical end of the expression being compiled when this error is thrown.
	 */
	private int m_end;
	
	/**
	 * @see TLException#TLException(String, String)
	 */
	public XqException(final String errorCode, final String xqCode) {
		super(errorCode, xqCode);
		// -1 in both offsets marks "no position known" until setLexicalOffsets is called.
		m_start = -1;
		m_end = -1;
	}

	/**
	 * @see TLException#TLException(String, String, Throwable)
	 */
	public XqException(final String errorCode, final String xqCode, final Throwable cause) {
		super(errorCode, xqCode, cause);
		m_start = -1;
		m_end = -1;
	}

	/**
	 * Sets the start location of the expression being compiled when this error is thrown.
	 * @param start The start of the expression being compiled.
	 * @param end The end of the expression being compiled.
	 */
	public final void setLexicalOffsets(final int start, final int end) {
		// Start and end are stored exactly as given; nothing checks that start <= end or that
		// either is non-negative.
		m_start = start;
		m_end = end;
	}
	
	/**
	 * Returns the start location of the expression being compiled when this error is thrown.
	 * @return The start of the expression being compiled when this error was thrown.
	 */
	public final int getLexicalStart() {
		return m_start;
	}
	
	/**
	 * Returns the end location of the expression being compiled when this error is thrown.
	 * @return The end of the expression being compiled when this error was thrown.
	 */
	public final int getLexicalEnd() {
		return m_end;
	}
}
