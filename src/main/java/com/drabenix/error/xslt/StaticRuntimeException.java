package com.drabenix.error.xslt;

import com.drabenix.error.XsltRuntimeException;

/**
 * This is a base class for XSLT static runtime errors. This is an extension of
 * {@link com.drabenix.error.XsltRuntimeException}.
 */
public class StaticRuntimeException extends XsltRuntimeException {

	/**
	 * The constructor for a static runtime exception.
	 * 
	 * @param errorCode    The error code
	 * @param messageCode  The message code, may be null
	 */
	public StaticRuntimeException(String errorCode, String messageCode) {
		// This delegates unchanged to XsltRuntimeException, so it is unchecked, unlike
		// StaticException.
		super(errorCode, messageCode);
	}

	/**
	 * The constructor for a static runtime exception.
	 * 
	 * @param errorCode    The error code
	 * @param messageCode  The message code, may be null
	 * @param cause        The causing exception, if any.
	 */
	public StaticRuntimeException(String errorCode, String messageCode, Throwable cause) {
		// A null cause is passed through as given.
		super(errorCode, messageCode, cause);
	}
}
