package com.drabenix.error.tlx;

import com.drabenix.error.TLException;
/**
 * Thrown when a query of the native store fails.
 */
public class NativeQueryException extends TLException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param errorCode The internal error code.
	 */
	public NativeQueryException(final String errorCode) {
		// With no cause or messages, getMessage returns errorCode unchanged.
		super(errorCode);
	}
}
