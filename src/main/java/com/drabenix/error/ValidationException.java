package com.drabenix.error;

/**
 * The base of the errors raised while validating content against a schema.
 */
public class ValidationException extends TLException {
	private static final long serialVersionUID = 1L;

	/**
	 * @see TLException#TLException(String, String)
	 */
	public ValidationException(final String errorCode, final String xqCode) {
		// xqCode may be null; getExternalCode then returns errorCode instead.
		super(errorCode, xqCode);
	}

	/**
	 * @see TLException#TLException(String, String, Throwable)
	 */
	public ValidationException(final String errorCode, final String xqCode, final Throwable cause) {
		super(errorCode, xqCode, cause);
	}
}
