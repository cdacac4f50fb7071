package com.drabenix.error;

/**
 * Exposes the base exception class for any XSLT checked compile-time exceptions.
 * This is used to distinguish between checked XSLT exceptions and other exceptions
 * in the system.
 * 
 */

public class XsltException extends TLException {

	/**
	 * @see TLException#TLException(String, String)
	 */
	public XsltException(final String errorCode, final String xqCode) {
		// This class adds nothing to TLException; it exists so that checked XSLT errors can be
		// caught by type.
		super(errorCode, xqCode);
	}

	/**
	 * @see TLException#TLException(String, String, Throwable)
	 */
	public XsltException(final String errorCode, final String xqCode, final Throwable cause) {
		super(errorCode, xqCode, cause);
	}

}
