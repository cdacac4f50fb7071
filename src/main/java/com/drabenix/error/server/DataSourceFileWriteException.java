package com.drabenix.error.server;

import com.drabenix.error.TLException;
/**
 * Thrown when a data source file cannot be written.
 */
public class DataSourceFileWriteException extends TLException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param errorCode The internal error code.
	 */
	public DataSourceFileWriteException(final String errorCode) {
		super(errorCode);
	}

	/**
	 * @param cause The failure that stopped the write; a TLException lends its code.
	 */
	public DataSourceFileWriteException(final Throwable cause) {
		// A TLMessageEnabled cause lends its internal code; other causes leave it null, and
		// messages then show the cause.
		super(cause);
	}
}
