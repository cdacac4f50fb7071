/*
 * Error type for faults found while processing SOAP messages. Each static factory creates an
 * instance with a fixed xq-soap code and no localized message. It stores its arguments in order,
 * so they fill the {0} and {1} placeholders of that code's template. The static block maps each
 * code to a LocaleMessages holding an en_us template. isInternationalizable, isUserFacing and
 * getUnformatedMessage look the current code up there and fall back to defaults when it is absent.
 */
package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents an Exception raised while processing a SOAP message
 **/
public class SOAPException extends XqException {

	/**
	 * Required field for serialization
	 */
	private static final long serialVersionUID = 910384834L;
	
	/**
	 * Values for the message placeholders, in placeholder order. Null when the exception was built
	 * directly and setArguments was never called.
	 */
	private Object[] m_arguments;
	// Start of static error factory methods
	// also must update the code map, see bottom of this file
	
	public static SOAPException invalidEnvelopeConstruct(String constructName, String nodeData) {
		// The construct name fills {0}; the node data fills {1}, which the template appends after
		// the element as further explanation.
		SOAPException se = new SOAPException("xq-soap-00000", null);
		List list = new ArrayList();
		list.add(constructName);
		list.add(nodeData);
		se.m_arguments = list.toArray();
		return se;
	}

	// A SOAP fault was sent from the service rather than a normal SOAP-response message
	public static SOAPException soapFault(String faultCode, String faultString) {
		// Example: soapFault("Server", "Timeout") fits its template as faultCode= [Server] ,
		// faultString= [Timeout].
		SOAPException se = new SOAPException("xq-soap-00001", null);
		List list = new ArrayList();
		list.add(faultCode);
		list.add(faultString);
		se.m_arguments = list.toArray();
		return se;
	}
	
	public static SOAPException soapArrayTypeMismatch(String arrayTypeLocalName) {
		// The single argument, the xsi:type value that did not match the array type, fills {0}.
		SOAPException se = new SOAPException("xq-soap-00002", null);
		List list = new ArrayList();
		list.add(arrayTypeLocalName);
		se.m_arguments = list.toArray();
		return se;
	}
	
	public static SOAPException soapArrayTypeInvalid(String arrayType, int position) {
		// The position is boxed so it can sit in the Object[] beside the attribute value; it fills
		// {1}.
		SOAPException se = new SOAPException("xq-soap-00003", null);
		List list = new ArrayList();
		list.add(arrayType);
		list.add(new Integer(position));
		se.m_arguments = list.toArray();
		return se;
	}

	public static SOAPException mimeAttachmentFailure(String contentId) {
		// The content ID whose attachment data could not be copied fills {0}.
		SOAPException se = new SOAPException("xq-soap-00004", null);
		List list = new ArrayList();
		list.add(contentId);
		se.m_arguments = list.toArray();
		return se;
	}
	
	public static SOAPException doctypeInSOAP(String thedoctype) {
		// The DOCTYPE text fills {0}.
		SOAPException se = new SOAPException("xq-soap-00005", null);
		List list = new ArrayList();
		list.add(thedoctype);
		se.m_arguments = list.toArray();
		return se;
	}

	public static SOAPException processingInstructionInSOAP(String theinstruction) {
		// The processing instruction text fills {0}.
		SOAPException se = new SOAPException("xq-soap-00006", null);
		List list = new ArrayList();
		list.add(theinstruction);
		se.m_arguments = list.toArray();
		return se;
	}

	public static SOAPException unrecognizedElement(String elementName) {
		SOAPException se = new SOAPException("xq-soap-00007",null);
		List list = new ArrayList();
		list.add(elementName);
		se.m_arguments = list.toArray();
		return se;
	}

	public static SOAPException unqualifiedEnvelopeElement(String elementName) {
		// The unqualified element's name fills {0}.
		SOAPException se = new SOAPException("xq-soap-00008",null);
		List list = new ArrayList();
		list.add(elementName);
		se.m_arguments = list.toArray();
		return se;
	}

	public static SOAPException unqualifiedHeaderElement(String elementName) {
		SOAPException se = new SOAPException("xq-soap-00009",null);
		List list = new ArrayList();
		list.add(elementName);
		se.m_arguments = list.toArray();
		return se;
	}

	public static SOAPException unqualifiedAttribute(String attrName,String elementName) {
		// The attribute name fills {0} and the SOAP element carrying it fills {1}.
		SOAPException se = new SOAPException("xq-soap-00010",null);
		List list = new ArrayList();
		list.add(attrName);
		list.add(elementName);
		se.m_arguments = list.toArray();
		return se;
	}
	
	public static SOAPException incorrectElementOrder(String illegalElement, String lastElement) {
		// Argument order matters: the out-of-place element fills {0} and the element it followed
		// fills {1}.
		SOAPException se = new SOAPException("xq-soap-00011", null);
		List list = new ArrayList();
		list.add(illegalElement);
		list.add(lastElement);
		se.m_arguments = list.toArray();
		return se;
	}

	public static SOAPException unknownHeader(String headerName, String mustUnderstand) {
		// The mustUnderstand value is passed as text and fills {1}, after the header name in {0}.
		SOAPException se = new SOAPException("xq-soap-00012", null);
		List list = new ArrayList();
		list.add(headerName);
		list.add(mustUnderstand);
		se.m_arguments = list.toArray();
		return se;
	}

	public static SOAPException hrefElementNotEmpty(String elementName, String hrefValue) {
		// {0} is the element and {1} is its href value.
		SOAPException se = new SOAPException("xq-soap-00013", null);
		List list = new ArrayList();
		list.add(elementName);
		list.add(hrefValue);
		se.m_arguments = list.toArray();
		return se;
	}

	public static SOAPException missingXsiType(String elementName) {
		// {0} is the encoded element that lacks xsi:type.
		SOAPException se = new SOAPException("xq-soap-00014", null);
		List list = new ArrayList();
		list.add(elementName);
		se.m_arguments = list.toArray();
		return se;
	}
	//End of static error factory methods	
	
	/**
	 * @return	The arguments
	 */
	public Object[] getArguments() {
		// Returns the stored array itself, so changes made by the caller show up in this
		// exception.
		return m_arguments;
	}

	public boolean isInternationalizable() {
		// A code with no map entry counts as internationalizable.
		if (m_codeMap.get(m_errorCode)==null) return true;
		return m_codeMap.get(m_errorCode).isInternationalizable();
	}

	public boolean isUserFacing() {
		// A disabled user-facing flag wins over the code map; after that, an unmapped code counts
		// as user-facing.
		if (userFacingHasBeenDisabled()) return false;
		else if (m_codeMap.get(m_errorCode)==null) return true;
		return m_codeMap.get(m_errorCode).isUserFacing();
	}

	/**
	 * Get the unformated error message
	 * This is the message with formatting place holders ({0}, etc).
	 * @param locale	The locale to get the error message in
	 * @return	the unformated error message
	 */
	public String getUnformatedMessage(String locale) {
		// An unmapped code yields a diagnostic text naming the code instead of null, so callers
		// always get a string.
		if (m_codeMap.get(m_errorCode)==null) return "!!! No Message found for error code: "+m_errorCode+". (tlerror.jar may be out of sync)";
		return m_codeMap.get(m_errorCode).getMessage(locale);
	}

	public void setArguments(Object[] args) {
		// Replaces the placeholder values wholesale; nothing checks that their count matches the
		// template.
		m_arguments = args;
	}

	public SOAPException(String errCode, String localizedMessage) {
		// The factories call this with a null localized message, so the text comes from the code
		// map.
		super(errCode, localizedMessage);
	}

	public SOAPException(String errCode, String localizedMessage,
			Throwable cause) {
		// Keeps the underlying cause alongside the code.
		super(errCode, localizedMessage, cause);
	}
	/**
	 * Filled once by the static block below and only read afterward. Its keys equal the code
	 * strings the factories use, so each new factory needs an entry here.
	 */
	private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();
	static {
		// ERROR SECTION
					
		LocaleMessages invalidEnvelopeConstruct = new LocaleMessages("xq-soap-00000", true, true);
		// Each entry is registered under the same code string passed to its LocaleMessages and to
		// the matching factory, and gets only an en_us template.
		m_codeMap.put("xq-soap-00000", invalidEnvelopeConstruct);
		invalidEnvelopeConstruct.addMessage("en_us","Envelope structure is incorrect at element [{0}]. {1}");
		
		LocaleMessages soapFault = new LocaleMessages("xq-soap-00001", true, true);
		m_codeMap.put("xq-soap-00001", soapFault);
		// The placeholders follow soapFault's argument order: fault code first, then fault string.
		soapFault.addMessage("en_us","faultCode= [{0}] , faultString= [{1}]");

		LocaleMessages soapArrayTypeMismatch = new LocaleMessages("xq-soap-00002", true, true);
		m_codeMap.put("xq-soap-00002", soapArrayTypeMismatch);
		soapArrayTypeMismatch.addMessage("en_us","xsi:type attribute [{0}] for array type did not match the SOAP-ENC:Array type.");

		LocaleMessages soapArrayTypeInvalid = new LocaleMessages("xq-soap-00003", true, true);
		m_codeMap.put("xq-soap-00003", soapArrayTypeInvalid);
		soapArrayTypeInvalid.addMessage("en_us","arrayType attribute value [{0}] was invalid at position [{1}].");

		LocaleMessages mimeAttachmentFailure = new LocaleMessages("xq-soap-00004", true, true);
		m_codeMap.put("xq-soap-00004", mimeAttachmentFailure);
		mimeAttachmentFailure.addMessage("en_us","The attachment data for content ID [{0}] could not be copied.");

		LocaleMessages doctypeInSOAP = new LocaleMessages("xq-soap-00005", true, true);
		m_codeMap.put("xq-soap-00005", doctypeInSOAP);
		doctypeInSOAP.addMessage("en_us","SOAP document may not contain DOCTYPE declaration [{0}].");

		LocaleMessages processingInstructionInSOAP = new LocaleMessages("xq-soap-00006", true, true);
		m_codeMap.put("xq-soap-00006", processingInstructionInSOAP);
		processingInstructionInSOAP.addMessage("en_us","SOAP document may not contain processing instruction [{0}].");

		LocaleMessages unrecognizedElement = new LocaleMessages("xq-soap-00007", true, true);
		m_codeMap.put("xq-soap-00007", unrecognizedElement);
		unrecognizedElement.addMessage("en_us","Unrecognized element in SOAP [{0}].");

		LocaleMessages unqualifiedEnvelopeElement = new LocaleMessages("xq-soap-00008", true, true);
		m_codeMap.put("xq-soap-00008", unqualifiedEnvelopeElement);
		unqualifiedEnvelopeElement.addMessage("en_us","Unqualified element [{0}] may not appear under a SOAP Envelope.");

		LocaleMessages unqualifiedHeaderElement = new LocaleMessages("xq-soap-00009", true, true);
		m_codeMap.put("xq-soap-00009", unqualifiedHeaderElement);
		unqualifiedHeaderElement.addMessage("en_us","Unqualified element [{0}] may not appear under a SOAP Header.");

		LocaleMessages unqualifiedAttribute = new LocaleMessages("xq-soap-00010", true, true);
		m_codeMap.put("xq-soap-00010", unqualifiedAttribute);
		unqualifiedAttribute.addMessage("en_us","Unqualified attribute [{0}] may not appear under SOAP element [{1}].");

		LocaleMessages incorrectElementOrder = new LocaleMessages("xq-soap-00011", true, true);
		m_codeMap.put("xq-soap-00011", incorrectElementOrder);
		incorrectElementOrder.addMessage("en_us","Element under soap envelope [{0}] may not appear after [{1}].");

		LocaleMessages unknownHeader = new LocaleMessages("xq-soap-00012", true, true);
		m_codeMap.put("xq-soap-00012", unknownHeader);
		unknownHeader.addMessage("en_us","Unrecognized header [{0}]. mustUnderstand is [{1}].");

		LocaleMessages hrefElementNotEmpty = new LocaleMessages("xq-soap-00013", true, true);
		m_codeMap.put("xq-soap-00013", hrefElementNotEmpty);
		hrefElementNotEmpty.addMessage("en_us","Element [{0}] with href [{1}] was not empty.");

		LocaleMessages missingXsiType = new LocaleMessages("xq-soap-00014", true, true);
		m_codeMap.put("xq-soap-00014", missingXsiType);
		missingXsiType.addMessage("en_us","SOAP-encoded element [{0}] missing xsi:type attribute.");
		

	}
}
