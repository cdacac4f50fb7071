package com.drabenix.util.exception;

import com.drabenix.error.TLException;

/**
 * A TLException with a plain message instead of a registered one, chained to an optional cause.
 */
public class ChainableException extends TLException {
	private static final long serialVersionUID = 1L;

	private final String m_message;

	/**
	 * @param errorCode The error code, or null.
	 * @param message The message, for every locale.
	 * @param cause The cause, or null.
	 */
	public ChainableException(final String errorCode, final String message, final Throwable cause) {
		// The superclass gets no registered message; getUnformatedMessage returns the plain text
		// instead.
		super(errorCode, null, cause);
		m_message = message;
	}

	/**
	 * Returns the message given at construction.
	 */
	public String getUnformatedMessage(final String locale) {
		// The locale is ignored: every locale gets the same text.
		return m_message;
	}
}
