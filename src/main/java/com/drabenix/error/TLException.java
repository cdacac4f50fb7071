package com.drabenix.error;

import com.drabenix.util.ExecutionStack;
import com.drabenix.util.MessageFormat;
import com.drabenix.util.StackTraceElement;

/**
 * The checked base exception of the engine. It carries an internal error code, an optional code
 * of the XQuery specification and a cause. Subclasses register their per-locale messages (with
 * {n} placeholders) and return them from {@link #getUnformatedMessage(String)}; the arguments
 * from {@link #getArguments()} fill the placeholders.
 */
public class TLException extends Exception implements TLMessageEnabled {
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
	 * Set once the exception stands for its cause (see {@link #promote()}).
	 */
	private boolean m_isPromoted;

	/**
	 * The execution stack (query units) at the time of the error, innermost first; null until set.
	 */
	private StackTraceElement[] m_executionTrace;

	/**
	 * Wraps a cause; a TLMessageEnabled cause lends its codes.
	 */
	public TLException(final Throwable cause) {
		super(cause);
		// Only a TLMessageEnabled cause lends its internal code, and only a TLException also lends
		// its XQuery code. Other causes leave both null, so messages fall back to the cause.
		if (cause instanceof TLMessageEnabled) {
			m_errorCode = ((TLMessageEnabled) cause).getCode();
			m_xqCode = cause instanceof TLException ? ((TLException) cause).m_xqCode : null;
		}
	}

	/**
	 * @param errorCode The internal error code.
	 */
	public TLException(final String errorCode) {
		m_errorCode = errorCode;
	}

	/**
	 * @param errorCode The internal error code.
	 * @param xqCode The error code of the XQuery specification, or null.
	 */
	public TLException(final String errorCode, final String xqCode) {
		m_errorCode = errorCode;
		m_xqCode = xqCode;
	}

	/**
	 * @param errorCode The internal error code.
	 * @param xqCode The error code of the XQuery specification, or null.
	 * @param cause The cause, or null.
	 */
	public TLException(final String errorCode, final String xqCode, final Throwable cause) {
		super(cause);
		m_errorCode = errorCode;
		m_xqCode = xqCode;
	}

	/**
	 * Returns this exception.
	 */
	public TLMessageEnabled getTLException() {
		return this;
	}

	public String getCode() {
		return m_errorCode;
	}

	/**
	 * Returns the error code of the XQuery specification, or null.
	 */
	public String getXQueryCode() {
		return m_xqCode;
	}

	/**
	 * Returns true when user-facing output has been disabled for this exception.
	 */
	protected final boolean userFacingHasBeenDisabled() {
		return m_userFacingDisabled;
	}

	/**
	 * Returns the code exposed to queries (err:code): the XQuery code, else the internal code.
	 */
	public String getExternalCode() {
		return m_xqCode != null ? m_xqCode : m_errorCode;
	}

	/**
	 * Returns true: the logging contexts may throw this message.
	 */
	public boolean isThrowable() {
		return true;
	}

	/**
	 * Returns true once an execution stack trace has been recorded.
	 */
	public boolean hasStackTrace() {
		return m_executionTrace != null;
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
		// always false. WellFormedException overrides it with its own rule.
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
		return format(getUnformatedMessage(locale), getArguments(), getCause(), m_errorCode);
	}

	/**
	 * Returns "prefix[code] - message", followed with fullDetail by the chain of causes (not for a
	 * promoted exception).
	 */
	public String getMessage(final String prefix, final boolean fullDetail) {
		// The message part always uses the default locale. A promoted exception lists no causes,
		// because it stands for them.
		return detail(prefix, m_errorCode, getMessage(), fullDetail && !m_isPromoted ? getCause() : null);
	}

	/**
	 * Makes this exception stand in place of its cause, which its detailed message then no longer
	 * lists (a wrapper that restates the error in the caller's terms).
	 */
	public void promote() {
		m_isPromoted = true;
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

	/**
	 * Fills a pattern with arguments; without a pattern, gives the cause's message, else the code.
	 */
	static String format(final String pattern, final Object[] arguments, final Throwable cause, final String code) {
		if (pattern != null) {
			// With null arguments the pattern is returned as is, so "{0}" stays "{0}".
			return arguments == null ? pattern : MessageFormat.format(pattern, arguments);
		}
		if (cause != null) {
			// A cause without a message is shown by its toString(), so the text is not null while
			// a cause exists.
			return cause.getMessage() != null ? cause.getMessage() : cause.toString();
		}
		// Null when the code is null as well.
		return code;
	}

	/**
	 * Builds "prefix[code] - message" and appends each cause as " Caused by: cause".
	 */
	static String detail(final String prefix, final String code, final String message, Throwable cause) {
		final StringBuilder sb = new StringBuilder();
		// A null prefix or code is left out: with code "c" and message "m", a null prefix gives
		// "[c] - m".
		if (prefix != null) {
			sb.append(prefix);
		}
		if (code != null) {
			sb.append('[').append(code).append("] - ");
		}
		sb.append(message);
		// Walks the whole chain, each cause by its toString(), e.g. "[c] - m Caused by:
		// java.io.IOException: x".
		for (; cause != null; cause = cause.getCause()) {
			sb.append(" Caused by: ").append(cause);
		}
		return sb.toString();
	}
}
