/*
 * Binds one named part of a WSDL message as a SOAP header and keeps a list of header faults.
 * getSequenceType resolves that part in the message, and SOAPContent places the result in the
 * parameter array.
 */
package com.drabenix.xquery.webservices.soap;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.webservices.wsdl.Message;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.util.ArrayList;
import java.util.List;

public class SOAPHeader extends AbstractSOAPEntry {
	
	private List m_faults;

	// The name is really the name of a header part
	private CharArrayReference m_part;
	
	public SOAPHeader(Message message, CharArrayReference name) {
		assert (message != null);
		assert (name != null);
		
		m_message = message;
		m_part = name;
		m_faults = new ArrayList();
	}
	
	public NamedSequenceType getSequenceType() { 
		// Looks the part up in the constructor's message on every call rather than caching it.
		return getMessage().find(m_part); 
	}
	
	public void addFault(SOAPHeader fault) {
		if (fault != null) {
			m_faults.add(fault);
		}
	}
	
	public List getFaults() { return m_faults; }
}
