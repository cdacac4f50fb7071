package com.drabenix.error;

/**
 * Implemented by every message (error, warning, report) that can be logged through a query or
 * system context: it carries a code, a per-locale message with {n} placeholders and its arguments.
 */
public interface TLMessageEnabled {
	/**
	 * Returns the exception this message wraps or is, or null when there is none.
	 */
	TLMessageEnabled getTLException();

	/**
	 * Returns the internal code of this message.
	 */
	String getCode();

	/**
	 * Returns true when the message may be translated according to a locale.
	 */
	boolean isInternationalizable();

	/**
	 * Returns true when the message is meant to be seen by users.
	 */
	boolean isUserFacing();

	/**
	 * Marks the message as meant to be seen by users.
	 */
	void makeUserFacing();

	/**
	 * Returns the message formatted for the default locale.
	 */
	String getMessage();

	/**
	 * Returns the message formatted for the given locale.
	 */
	String getMessage(String locale);

	/**
	 * Returns the message for the given locale with its {n} placeholders not yet filled.
	 */
	String getUnformatedMessage(String locale);

	/**
	 * Returns the arguments substituted into the placeholders, or null.
	 */
	Object[] getArguments();

	/**
	 * Returns true when the message is a TLException that a context may throw.
	 */
	boolean isThrowable();

	/**
	 * Prints the full log of this message (stack trace and causes).
	 */
	void printFullLog();
}
