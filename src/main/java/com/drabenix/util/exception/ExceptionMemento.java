package com.drabenix.util.exception;

import com.drabenix.error.TLException;
import com.drabenix.util.log.Priority;

/**
 * Records an exception and the priority it was reported with, to be read after the work ends.
 */
public class ExceptionMemento {
	/**
	 * Both references are final, so a memento always returns the priority and exception it was
	 * built with, however long after the work it is read.
	 */
	private final Priority m_priority;
	private final TLException m_exception;

	/**
	 * @param priority The priority the exception was reported with.
	 * @param exception The exception.
	 */
	public ExceptionMemento(final Priority priority, final TLException exception) {
		m_priority = priority;
		m_exception = exception;
	}

	/**
	 * Returns the priority the exception was reported with.
	 */
	public Priority getPriority() {
		return m_priority;
	}

	/**
	 * Returns the exception.
	 */
	public TLException getException() {
		return m_exception;
	}
}
