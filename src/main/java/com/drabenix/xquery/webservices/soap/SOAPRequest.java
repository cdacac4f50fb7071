/*
 * Wraps another WebServiceRequest, forwarding each header it is given. getRequest exposes the
 * wrapped request to callers.
 */
package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.webservices.transport.WebServiceRequest;

public class SOAPRequest implements WebServiceRequest {
	
	private WebServiceRequest m_delegate;
	
	public SOAPRequest(WebServiceRequest request) {
		m_delegate = request;
	}
	
	public void setHeader(CharArrayReference name, CharArrayReference value) throws TLException {
		m_delegate.setHeader(name, value);
	}
	
	public WebServiceRequest getRequest() { return m_delegate; }
}
