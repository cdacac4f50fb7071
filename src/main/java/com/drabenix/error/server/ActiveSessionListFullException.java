package com.drabenix.error.server;


/**
 * Thrown when a session cannot become active because the active session list is full.
 */
public class ActiveSessionListFullException extends SessionException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param errorCode The internal error code.
	 */
	public ActiveSessionListFullException(final String errorCode) {
		// Adds no fields; only the type tells it apart from a closed list.
		super(errorCode);
	}
}
