/*
 * Holds the SOAP settings of a WSDL binding: a default RPC style and a transport URI. Any
 * transport set through a constructor or setTransport must be the SOAP-over-HTTP URI, or the call
 * throws. compile turns one operation into a SOAPService. It reads the operation's SOAPOperation
 * extension and lets that operation's RPC flag override the binding default. It then wires a
 * single HttpWebService in as both the request and the response service.
 */
package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.webservices.http.HttpWebService;
import com.drabenix.xquery.webservices.transport.WebService;
import com.drabenix.xquery.webservices.wsdl.Binding;
import com.drabenix.xquery.webservices.wsdl.BindingExtension;
import com.drabenix.xquery.webservices.wsdl.Operation;

public class SOAPBinding implements BindingExtension {
	/**
	 * Default style for operations whose SOAPOperation gives no RPC flag. It is FALSE (document
	 * style) unless a constructor or setRPC changes it.
	 */
	private Boolean m_isRPC;
	/**
	 * Transport URI. The no-argument constructor leaves it null; the other constructors and
	 * setTransport store it only after isValidTransport accepts it.
	 */
	private String m_transport;
	
	public SOAPBinding() {
		m_isRPC = Boolean.FALSE;
	}
	
	public SOAPBinding(String transport) throws TLException {
		m_isRPC = Boolean.FALSE;
		if (isValidTransport(transport)) {
			m_transport = transport;
		} else {
			throw WSDLException.soapTransportUnknown(transport);
		}		
	}
	
	public SOAPBinding(Boolean isRPC, String transport) throws TLException {
		m_isRPC = isRPC;
		if (isValidTransport(transport)) {
			m_transport = transport;
		} else {
			throw WSDLException.soapTransportUnknown(transport);
		}		
	}
	
	public Boolean isRPC() {
		return m_isRPC;
	}
	
	public void setRPC(Boolean isRPC) {
		m_isRPC = isRPC;
	}

	public String getTransport() {
		return m_transport;
	}

	public void setTransport(String transport) throws TLException {
		if (isValidTransport(transport)) {
			m_transport = transport;
		} else {
			throw WSDLException.soapTransportUnknown(transport);
		}
	}
	
	// Only SOAP over HTTP is accepted
	private boolean isValidTransport(String transport) {
		return "http://schemas.xmlsoap.org/soap/http".equals(transport);
	}

	/**
	 * Accepts every operation, whatever the runtime, binding name or binding.
	 */
	public boolean isCompatible(QueryRuntime runtime, CharArrayReference binding, Binding bind, Operation operation) {
		return true;
	}
	
	public WebService compile(QueryRuntime runtime, CharArrayReference bindingName, Binding binding, Operation operation) throws TLException {	
		// The operation's extension is expected to be a SOAPOperation; any other type fails this
		// cast with a ClassCastException.
		SOAPOperation soapOperation = (SOAPOperation) operation.getExtension();
		
		boolean isOverHTTP = m_transport.equals("http://schemas.xmlsoap.org/soap/http");
		
		// Operation isRPC value takes precedence over Binding's isRPC value
		Boolean isRPCRef = soapOperation.isRPC();
		// Example: an operation flag of null with a binding default of FALSE gives document style,
		// while an operation flag of TRUE with a binding default of FALSE gives RPC.
		if (isRPCRef == null) {
			isRPCRef = m_isRPC;
		}
		boolean isRPC = isRPCRef.equals(Boolean.TRUE);
		
		SOAPService service = new SOAPService(operation.getName(), isOverHTTP, soapOperation.getAction(), isRPC, operation.getInput());
		if (isOverHTTP) {
			// One HttpWebService instance serves as both request and response service. It is built
			// from the binding name and the operation's input and output messages.
			HttpWebService httpService = new HttpWebService(bindingName, CharArrayReference.NULL_REFERENCE, 2,
				operation.getInput(), operation.getOutput());
				
			service.setRequestService(httpService);
			service.setResponseService(httpService);
		} else {
			StaticContext.getInstance().log(4, "SOAP has no transport.  Only HTTP is supported.");
		}
		return service;
	}
}
