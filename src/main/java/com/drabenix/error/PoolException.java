package com.drabenix.error;

/**
 * Thrown when an object pool cannot supply or take back an object, or cannot be created.
 */
public class PoolException extends TLException {
	private static final long serialVersionUID = 1L;

	private final String m_message;

	/**
	 * @param message What went wrong.
	 */
	public PoolException(final String message) {
		// Every pool failure shares the code "pool"; the detail is only in the message, which is
		// the same for every locale.
		super("pool");
		m_message = message;
	}

	/**
	 * Returns the message given at construction, for every locale.
	 */
	public String getUnformatedMessage(final String locale) {
		return m_message;
	}
}
