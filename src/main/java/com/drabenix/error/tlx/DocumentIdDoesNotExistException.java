package com.drabenix.error.tlx;

import com.drabenix.error.TLException;
/**
 * Thrown when a document id is not found in the native store.
 */
public class DocumentIdDoesNotExistException extends TLException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param errorCode The internal error code.
	 */
	public DocumentIdDoesNotExistException(final String errorCode) {
		// With no cause or registered messages, the message is the code itself.
		super(errorCode);
	}
}
