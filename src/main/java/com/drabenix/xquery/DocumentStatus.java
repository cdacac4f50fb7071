/*
 * A fixed set of document lookup outcomes, each a shared instance with two flags: whether the
 * document is available and whether it exists.
 */
package com.drabenix.xquery;

public final class DocumentStatus {
	public static final DocumentStatus AVAILABLE               = new DocumentStatus(true, true);
	/**
	 * NOT_PERMITTED, LOCKED and DOCUMENT_NOT_AVAILABLE carry identical flags, so only a reference
	 * comparison tells them apart.
	 */
	public static final DocumentStatus NOT_PERMITTED           = new DocumentStatus(false, true);
	public static final DocumentStatus LOCKED                  = new DocumentStatus(false, true);
	public static final DocumentStatus DOES_NOT_EXIST          = new DocumentStatus(false, false);
	public static final DocumentStatus DOCUMENT_NOT_AVAILABLE  = new DocumentStatus(false, true);
	
	private final boolean m_isDocAvailable;
	private final boolean m_doesDocExist;
	
	private DocumentStatus(boolean isDocAvailable, boolean doesDocExist) {
		m_isDocAvailable = isDocAvailable;
		m_doesDocExist = doesDocExist;
	}
	
	public final boolean isDocAvailable() {
		return m_isDocAvailable;
	}
	
	public final boolean doesDocumentExist() {
		return m_doesDocExist;
	}
}
