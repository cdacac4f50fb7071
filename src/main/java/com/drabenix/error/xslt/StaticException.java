package com.drabenix.error.xslt;

import com.drabenix.error.XsltException;

/**
 * This is a base class for XSLT static errors. This is an extension of
 * {@link com.drabenix.error.XsltException} specifically used for XSLT.
 */
public class StaticException extends XsltException {

	/**
	 * The constructor for a static exception.
	 * 
	 * @param errorCode    The error code
	 * @param messageCode  The message code, may be null
	 */
	public StaticException(String errorCode, String messageCode) {
		// This passes straight to XsltException, with no checks on either code.
		super(errorCode, messageCode);
	}

	/**
	 * The constructor for a static exception.
	 * 
	 * @param errorCode    The error code
	 * @param messageCode  The message code, may be null
	 * @param cause        The causing exception, if any.
	 */
	public StaticException(String errorCode, String messageCode, Throwable cause) {
		// The cause may be null, as the no-cause constructors of the subclasses pass null here.
		super(errorCode, messageCode, cause);
	}
}
