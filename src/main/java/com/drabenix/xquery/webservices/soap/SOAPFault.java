/*
 * Names a fault in a SOAP binding, adding only the fault name to the shared entry data.
 */
package com.drabenix.xquery.webservices.soap;

import com.drabenix.util.CharArrayReference;

public class SOAPFault extends AbstractSOAPEntry {
	
	private CharArrayReference m_faultName;
	
	public SOAPFault(CharArrayReference faultName) {
		m_faultName = faultName;
	}

	public CharArrayReference getFaultName() { return m_faultName; }
}
