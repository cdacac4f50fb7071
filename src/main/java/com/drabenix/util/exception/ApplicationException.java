package com.drabenix.util.exception;

/**
 * A failure of the application (I/O and the like) reported as a TLException.
 */
public class ApplicationException extends ChainableException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message The message.
	 * @param cause The cause, or null.
	 */
	public ApplicationException(final String message, final Throwable cause) {
		// Passes no error code; the message given here is returned for every locale.
		super(null, message, cause);
	}
}
