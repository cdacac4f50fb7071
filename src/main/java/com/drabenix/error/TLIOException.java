package com.drabenix.error;

import java.io.IOException;

/**
 * Carries a TLException (or another failure) through code that may only throw IOException,
 * such as Writer and InputStream implementations; {@link #getTLException()} unwraps it.
 */
public class TLIOException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param cause The failure carried, usually a TLException.
	 */
	public TLIOException(final Throwable cause) {
		super(cause);
	}

	/**
	 * @param message The message.
	 * @param cause The failure carried.
	 */
	public TLIOException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Returns the TLException carried, else a TLException wrapping the carried failure (or this).
	 */
	public TLMessageEnabled getTLException() {
		final Throwable cause = getCause();
		// A TLException cause is returned as is. Any other cause is wrapped, and with no cause
		// this exception itself is, so the result is never null.
		return cause instanceof TLException ? (TLException) cause : new TLException(cause != null ? cause : this);
	}
}
