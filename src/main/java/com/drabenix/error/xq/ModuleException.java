package com.drabenix.error.xq;

import com.drabenix.error.XqException;

/**
 * Serves as the base class for all module exceptions that
 * do not have a more specific superclass assigned.
 * 
 */

public class ModuleException extends XqException {

	/**
	 * @see XqException#XqException(String, String)
	 */
	public ModuleException(final String errorCode, final String xqCode) {
		// This adds nothing to XqException beyond grouping module errors under one type for catch
		// clauses.
		super(errorCode, xqCode);
	}

	/**
	 * @see XqException#XqException(String, String, Throwable)
	 */
	public ModuleException(final String errorCode, final String xqCode, final Throwable cause) {
		// The cause is passed up unchanged and may be null.
		super(errorCode, xqCode, cause);
	}

}
