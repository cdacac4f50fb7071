package com.drabenix.error.tlx;

import com.drabenix.error.TLException;
/**
 * Thrown when a document id to be created is already in the native store.
 */
public class DocumentIdAlreadyExistException extends TLException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param errorCode The internal error code.
	 */
	public DocumentIdAlreadyExistException(final String errorCode) {
		// No XQuery code or cause, so getMessage falls back to errorCode.
		super(errorCode);
	}
}
