/*
 * Carries the per-operation SOAP settings that SOAPBinding.compile reads: the action passed to
 * SOAPService and an optional RPC flag.
 */
package com.drabenix.xquery.webservices.soap;

import com.drabenix.util.CharArrayReference;

public class SOAPOperation {
		
	private CharArrayReference	m_action;
	/**
	 * Null means the operation sets no style, so the binding's default applies.
	 */
	private Boolean				m_isRPC;
	
	public SOAPOperation(Boolean isRPC, CharArrayReference action) {
		// Set values
		m_isRPC = isRPC; 
		m_action = action;
	}
	
	public Boolean isRPC() {
		return m_isRPC;
	}
	
	public void setRPC(Boolean isRPC) {
		m_isRPC = isRPC;
	}
	
	public CharArrayReference getAction() {
		return m_action;
	}
	
	public void setAction(CharArrayReference action) {
		m_action = action;
	}
}
