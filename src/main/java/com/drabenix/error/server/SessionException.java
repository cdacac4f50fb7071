package com.drabenix.error.server;

import com.drabenix.error.TLException;
/**
 * Thrown when a server session cannot be acquired, released or changed.
 */
public class SessionException extends TLException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param errorCode The internal error code.
	 */
	public SessionException(final String errorCode) {
		// No XQuery code or cause, so getExternalCode returns errorCode.
		super(errorCode);
	}
}
