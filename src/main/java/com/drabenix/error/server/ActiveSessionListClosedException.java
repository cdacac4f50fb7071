package com.drabenix.error.server;


/**
 * Thrown when a session cannot become active because the active session list is closed.
 */
public class ActiveSessionListClosedException extends SessionException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param errorCode The internal error code.
	 */
	public ActiveSessionListClosedException(final String errorCode) {
		// Adds no fields; only the type tells it apart from a full list.
		super(errorCode);
	}
}
