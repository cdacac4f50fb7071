package com.drabenix.error;

import com.drabenix.util.ExecutionStack;
import com.drabenix.util.StackTraceElement;

/**
 * The unchecked counterpart of {@link TLException}. It carries an internal error code, an optional code
 * of the XQuery specification and a cause. Subclasses register their per-locale messages (with
 * {n} placeholders) and return them from {@link #getUnformatedMessage(String)}; the arguments
 * from {@link #getArguments()} fill the placeholders.
 */
public class TLRuntimeException extends RuntimeException implements TLMessageEnabled {
	private static final long serialVersionUID = 1L;

	/**
	 * The internal error code, such as "xq-dynamic-00001".
	 */
	protected String m_errorCode;

	/**
	 * The error code defined by the XQuery specification, or null.
	 */
	protected String m_xqCode;

	/**
	 * Set once user-facing output has been disabled for this exception.
	 */
	private boolean m_userFacingDisabled;

	/**
	 * The execution stack (query units) at the time of the error, innermost first; null until set.
	 */
	private StackTraceElement[] m_executionTrace;

	/**
	 * Wraps a cause; a TLMessageEnabled cause lends its codes.
	 */
	public TLRuntimeException(final Throwable cause) {
		super(cause);
		if (cause instanceof TLMessageEnabled) {
			m_errorCode = ((TLMessageEnabled) cause).getCode();
			// Only a TLException cause lends its XQuery code; any other TLMessageEnabled cause
			// lends just its internal code.
			m_xqCode = cause instanceof TLException ? ((TLException) cause).getXQueryCode() : null;
		}
	}

	/**
	 * @param errorCode The internal error code.
	 */
	public TLRuntimeException(final String errorCode) {
		m_errorCode = errorCode;
	}

	/**
	 * @param errorCode The internal error code.
	 * @param xqCode The error code of the XQuery specification, or null.
	 */
	public TLRuntimeException(final String errorCode, final String xqCode) {
		m_errorCode = errorCode;
		m_xqCode = xqCode;
	}

	/**
	 * @param errorCode The internal error code.
	 * @param xqCode The error code of the XQuery specification, or null.
	 * @param cause The cause, or null.
	 */
	public TLRuntimeException(final String errorCode, final String xqCode, final Throwable cause) {
		super(cause);
		m_errorCode = errorCode;
		m_xqCode = xqCode;
	}

	/**
	 * Returns the TLException this exception wraps, else a TLException wrapping this one, so that
	 * callers can throw it as a checked exception.
	 */
	public TLMessageEnabled getTLException() {
		// A TLException cause is returned as is; otherwise a new wrapper is built on each call, so
		// two calls give distinct objects.
		return getCause() instanceof TLException ? (TLException) getCause() : new TLException(this);
	}

	public String getCode() {
		return m_errorCode;
	}

	/**
	 * Returns false: a runtime exception is not thrown as a TLException by the logging contexts.
	 */
	public boolean isThrowable() {
		return false;
	}

	/**
	 * Records the units running on the execution stack now.
	 */
	public void setStackTrace(final ExecutionStack stack) {
		// A later call replaces the trace recorded earlier.
		m_executionTrace = stack.getStackTrace();
	}

	public boolean isInternationalizable() {
		return false;
	}

	public boolean isUserFacing() {
		// User facing only through a user-facing TLMessageEnabled cause; without one this is
		// always false.
		return !m_userFacingDisabled && getCause() instanceof TLMessageEnabled
				&& ((TLMessageEnabled) getCause()).isUserFacing();
	}

	public void makeUserFacing() {
		m_userFacingDisabled = false;
	}

	/**
	 * Returns the unformatted message of a wrapped TLMessageEnabled cause; null otherwise.
	 */
	public String getUnformatedMessage(final String locale) {
		return getCause() instanceof TLMessageEnabled ? ((TLMessageEnabled) getCause()).getUnformatedMessage(locale) : null;
	}

	/**
	 * Returns the arguments of a wrapped TLMessageEnabled cause; null otherwise.
	 */
	public Object[] getArguments() {
		return getCause() instanceof TLMessageEnabled ? ((TLMessageEnabled) getCause()).getArguments() : null;
	}

	public String getMessage() {
		// The no-argument form always formats for the default locale.
		return getMessage(LocaleMessages.DEFAULT_LOCALE);
	}

	/**
	 * Returns the message of the locale with its placeholders filled; without one, the cause's
	 * message, else the error code.
	 */
	public String getMessage(final String locale) {
		// Shares the fallback order of TLException: the pattern, else the cause's message, else
		// the error code.
		return TLException.format(getUnformatedMessage(locale), getArguments(), getCause(), m_errorCode);
	}

	/**
	 * Returns "prefix[code] - message", followed with fullDetail by the chain of causes.
	 */
	public String getMessage(final String prefix, final boolean fullDetail) {
		// There is no promotion here, so with fullDetail the whole cause chain is always listed.
		return TLException.detail(prefix, m_errorCode, getMessage(), fullDetail ? getCause() : null);
	}

	/**
	 * Prints the stack trace, then the recorded execution stack, to standard error.
	 */
	public void printFullLog() {
		printStackTrace();
		// Null until setStackTrace is called; then only the Java stack trace is printed.
		if (m_executionTrace != null) {
			for (final StackTraceElement element : m_executionTrace) {
				System.err.println("\tin " + element);
			}
		}
	}
}
