package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.monitor.Monitor;
import com.drabenix.xquery.webservices.transport.RequestService;
import com.drabenix.xquery.webservices.transport.ResponseService;
import com.drabenix.xquery.webservices.transport.WebService;
import com.drabenix.xquery.webservices.transport.WebServiceRequest;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import java.util.Collection;

/**
 * Runs one SOAP operation by delegating request and response handling to transport services set
 * after construction.
 */
public class SOAPService implements WebService {
	
	// operational variables
	private final boolean				m_isOverHTTP;
	private final CharArrayReference	m_soapAction;
		
	protected final boolean				m_isRPC;
	
	// web service and response service delegates
	private RequestService				m_requestService;
	protected ResponseService			m_responseService;
	
	protected final CharArrayReference	m_name;
	
	/**
	 * HTTP header name carrying the SOAP action.
	 */
	private static final CharArrayReference	SOAP_ACTION = new CharString("SOAPAction");
	
	public SOAPService(
		CharArrayReference name,
		boolean isOverHTTP,
		CharArrayReference action,
		boolean isRPC,
		MessageBinding requestMessage
	) {
		m_name = name;
		m_isOverHTTP = isOverHTTP;
		m_soapAction = action;
		m_isRPC = isRPC;  
	}
	/**
	 * Sets the SOAP HTTP headers when running over HTTP and begins the request
	 * on the request service.
	 * 
	 * @return	WebServiceRequest the request created by the request service
	 * @throws TLException 
	 */
	public WebServiceRequest begin(QueryRuntime runtime, WebServiceRequest request, Collection<Monitor> parent) throws TLException {

		// If there isn't an HTTP request service, it's bad news...
		assert (m_requestService != null) : "SOAPService.begin(): request service is null";
		
		// -- set soap action and content type HTTP headers (only required over HTTP)
		if (m_isOverHTTP) {
			assert (m_soapAction != null) : "SOAPService::begin(): m_soapAction is null.";
			// The action goes out as a quoted string; an empty or null one as two double quotes.
			m_requestService.setHeader(SOAP_ACTION, encodeSOAPAction(m_soapAction));
		
			m_requestService.setHeader(MessageHeader.CONTENT_TYPE_HEADER_NAME, ContentType.TEXT_XML);
		}
		// Both SOAP headers are set before delegating, so they are in place when the transport
		// request begins.
		return m_requestService.begin(runtime, request, parent);
	}
	/**
	 * Bind the sequence supplied to the named parameter of the request.
	 *  
	 * @param	sequence	The evaluated sequence
	 * 
	 * @throws TLException 
	 */
	public void bind(WebServiceRequest request, QName name, InputSequence sequence) throws TLException {
		// setRequestService must be called first or this throws NullPointerException.
		m_requestService.bind(request, name, sequence);
	}
	
	public void bind(WebServiceRequest request, QName name, TypedValue value) throws TLException {
		m_requestService.bind(request, name, value);
	}
	/**
	 * Executes the request through the request service, writing the response
	 * into the result sequence.
	 * 
	 * @throws TLException 
	 */
	public void execute(WebServiceRequest request, ResultSequence result) throws TLException {
		assert (m_requestService != null);
		
		m_requestService.execute(request, result);
	}
	/**
	 * This method is called after the object is no longer needed and so
	 * any resources assigned to it can be disposed of since the current query is complete.
	 */
	public void end(WebServiceRequest request) {
		m_requestService.end(request);
	}

	public void onEnterQuery() {
		// don't do anything.
	}

	public void onExitQuery() {
		// don't do anything.
	}
	/**
	 * Sets the requestService to the requestService
	 * 
	 * @param	requestService	to use
	 */
	public void setRequestService(RequestService requestService) {
		m_requestService = requestService;
	}
	/**
	 * Sets the responseService to the responseService
	 * 
	 * @param	responseService	to use
	 */
	public void setResponseService(ResponseService responseService) {
		m_responseService = responseService;
	}
	/**
	 * The soapAction value associated with SOAP over HTTP, wrapped in double
	 * quotes.  An empty or null value gives just the two double quotes.
	 * 
	 * @return The soapActionValue
	 *
	 */
	private static CharArrayReference encodeSOAPAction(CharArrayReference soapAction) {
		//  soapAction is a quoted string, also when it is empty or null
		int strLen = soapAction != null ? soapAction.length() : 0;
		// Relies on append of an empty or null reference adding no characters between the
		// quotes, giving exactly two double quotes.
		soapAction = new UnsyncStringBuffer(strLen + 2).append('\"').append(soapAction).append('\"');
		return soapAction;
	}
}
