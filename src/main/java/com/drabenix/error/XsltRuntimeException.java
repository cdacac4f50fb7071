package com.drabenix.error;

/**
 * Exposes the base exception class for any XSLT run-time exceptions.
 * This is used to distinguish between XSLT run-time exceptions and other exceptions
 * in the system.
 * 
 */

public class XsltRuntimeException extends TLRuntimeException {

	/**
	 * @see TLRuntimeException#TLRuntimeException(String, String)
	 */
	public XsltRuntimeException(final String errorCode, final String xqCode) {
		// This class adds nothing to TLException; it exists so that XSLT run-time errors can be
		// caught by type.
		super(errorCode, xqCode);
	}

	/**
	 * @see TLRuntimeException#TLRuntimeException(String, String, Throwable)
	 */
	public XsltRuntimeException(final String errorCode, final String xqCode, final Throwable cause) {
		super(errorCode, xqCode, cause);
	}

}
