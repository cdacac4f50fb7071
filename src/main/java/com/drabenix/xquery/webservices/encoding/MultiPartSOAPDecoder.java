package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.AXISRenderer;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.soap.MessageFactoryImpl;

/**
 * Class for parsing the SOAP objects from the HTTP object.
 */
public class MultiPartSOAPDecoder extends SOAPDecoder {

	/**
	 * Decodes a SOAP multipart response; elements with an href attribute are resolved through the
	 * attachment callback.
	 */
	private final AttachmentCallback m_callback;
	private QNameTable m_qnameTable;
	private SOAPEnvelope m_envelope;
	private final List m_resetAttachmentList;
	private Name HREF_ATTRIBUTE_NAME;

	private static final CharString HREF_ATTRIBUTE_STRING = new CharString("href");

	/** 
	 * SOAP decoder constructor.
	 */
	public MultiPartSOAPDecoder(QueryRuntime queryRuntime, NamedSequenceType[] output,
	                            NamedSequenceType[] headers, AttachmentCallback callback, boolean isRPC) {
		super(queryRuntime, output, headers, isRPC);
		m_callback = callback;
		m_qnameTable = m_queryRuntime.getNameTable();
		m_resetAttachmentList = new ArrayList();
	} // MultiPartSOAPDecoder(QueryRuntime, NamedSequenceType[], NamedSequenceType[], AttachmentCallback, boolean)

	/**
	 * Called before any call to <code>decode()</code> is made.
	 * Lets the callback interface store the reset information for each attachment stream.
	 *
	 * @param inputStream An InputStream used to decode the results.
	 * @exception TLException An exception that occurs during execution to facilitate
	 * the retrapping of runtime error.
	 * @see #decode(InputStream, ResultSequence)
	 */
	public void begin(InputStream inputStream) throws TLException {
		// The whole message is parsed up front, so decode() works on m_envelope and ignores its
		// stream argument.
		try {
			MessageFactory factory = new MessageFactoryImpl();
			SOAPMessage soapMessage =  factory.createMessage(null, inputStream);
			m_envelope = soapMessage.getSOAPPart().getEnvelope();
			HREF_ATTRIBUTE_NAME = m_envelope.createName(HREF_ATTRIBUTE_STRING.toString());
			// Records every href among the top-level body elements so that repeated ids can be
			// detected later.
			findHREFAttributes(m_envelope.getBody().getChildElements());
		} catch (SOAPException soapException) {
			error(m_queryRuntime, new TLException(soapException));
		} catch (IOException ioException) {
			error(m_queryRuntime, new TLException(ioException));
		}
	} // begin(InputStream)


	/**
	 * Method that parses the multipart SOAP message decodes the body, header parts for
	 * each attachment by finding if there is a reference in the <code>href</code> tag
	 * in the elements.
	 * @param inputStream The response stream (already parsed in <code>begin()</code>).
	 * @param resultSequence The sequence receiving the decoded parts.
	 */
	public void decode(InputStream inputStream, ResultSequence resultSequence) throws TLException {
		// Preconditions.
		assert resultSequence != null : "SOAPRPCDecoder::decode(): resultSequence is null.";

		try {
			// Retrieve the first body part.
			int idx = 0;
			// Assumes begin() succeeded; if it failed, m_envelope is null and this line throws.
			Iterator namespaceIterator = m_envelope.getNamespacePrefixes();
			Iterator bodyElementIterator = m_envelope.getBody().getChildElements();
			// An empty body makes next() throw NoSuchElementException.
			SOAPElement soapElement = (SOAPElement)bodyElementIterator.next();
			// A fault is recognised by its local name and the envelope's namespace URI, whatever
			// prefix is bound to it.
			if (soapElement.getElementName().getLocalName().equals("Fault") &&
				m_envelope.getElementName().getURI().equals(soapElement.getElementName().getURI())) {
				// Collect the fault code and string and raise a SOAP fault.
				Iterator bodyElementIterator1 = soapElement.getChildElements();
				// Missing faultcode or faultstring children leave their values as empty strings.
				String faultCode = "", faultString = "";
				while (bodyElementIterator1.hasNext()) {
					SOAPElement soapElement1 = (SOAPElement)bodyElementIterator1.next();
					if (soapElement1.getElementName().getLocalName().equals("faultcode")) {
						faultCode = soapElement1.getValue();
					} else if (soapElement1.getElementName().getLocalName().equals("faultstring")) {
						faultString = soapElement1.getValue();
					}
				}
				throw com.drabenix.xquery.webservices.soap.SOAPException.soapFault(faultCode, faultString);
			}
			// Retrieve each body part from the parsed SOAP body.
			NamedSequenceType namedSequenceType = m_bodyParts[idx];
			QName qName = namedSequenceType.getName();
			// Type 2 decodes the element's first child instead of the wrapper element itself.
			if (namedSequenceType.getType() == 2) {
				soapElement = (SOAPElement)soapElement.getChildElements().next();
			}
			if (namedSequenceType.getType() == 1) {
				resultSequence.target(namedSequenceType.getDataType());
			} else {
				resultSequence.target(qName);
			}
			String prefix = null; 
			while (namespaceIterator.hasNext()) {
				// Process each of the envelope namespace declarations.
				prefix = (String)namespaceIterator.next();
				String uri = m_envelope.getNamespaceURI(prefix);
				// An empty prefix is passed as null to denote the default namespace.
				resultSequence.storeNamespace(0, prefix.length() > 0 ? new CharString(prefix) : null,
				                              new CharString(uri), 0, null, true);
			}

			HREF_ATTRIBUTE_NAME = m_envelope.createName(HREF_ATTRIBUTE_STRING.toString());
			while (soapElement != null) { // no more body elements.
				String attachmentId = soapElement.getAttributeValue(HREF_ATTRIBUTE_NAME);
				// Called before the null check; remove(null) and contains(null) have no effect on
				// the list.
				boolean isReset = isResetRequired(attachmentId);
				if (attachmentId != null && attachmentId.length() > 0) {
					// Retrieve the MIME data corresponding to this attachment
					if (soapElement.getChildElements().hasNext()) {
					}
					Name name = soapElement.getElementName();
					prefix = name.getPrefix();
					String namespaceURI = name.getURI();

					if (namespaceURI == null || namespaceURI.length() == 0) {
						namespaceURI = null;
					}
					// An empty namespace URI is stored as null for the name table lookup.
					qName = m_qnameTable.get(namespaceURI, name.getLocalName());
					resultSequence.storeElement(0, prefix.length() > 0 ? new CharString(prefix) : null, qName, 0, null, false);
					m_callback.storeAttachmentData(m_queryRuntime, attachmentId,
					                               resultSequence, AttachmentCallback.XML_TARGET, isReset);
				} else {
					// idx advances only for non-attachment parts, so attachment elements consume
					// no body part entry.
					namedSequenceType = m_bodyParts[idx++];
					if (namedSequenceType.isNode()) {
						AXISRenderer.renderToOutputSequence(soapElement, resultSequence, 0);
					} else {
						Node node = (Node)soapElement.getChildElements().next();
						resultSequence.storeTypedValue(TypedValueFactory.typedValueFor(namedSequenceType.getType(), 
						                                                               new CharString(node.getValue())));
					}
				}
				if (bodyElementIterator.hasNext()) {
					soapElement = (SOAPElement)bodyElementIterator.next();
					// Uses m_bodyParts[idx] without a bounds check; more body elements than parts
					// would overflow the array.
					namedSequenceType = m_bodyParts[idx];
					qName = namedSequenceType.getName();
					if (namedSequenceType.getType() == 2) {
						soapElement = (SOAPElement)soapElement.getChildElements().next();
					}
					if (namedSequenceType.getType() == 1) {
						resultSequence.target(namedSequenceType.getDataType());
					} else {
						resultSequence.target(qName);
					}
				} else {
					soapElement = null;
				}
			} // while soapElement != null
			// Reached only when there is no fault and no SOAP error.
			resultSequence.setComplete(); 
		} catch (SOAPException e) {
			error(m_queryRuntime, new TLException(e));
		}
	} // decode(InputStream, ResultSequence)


	/**
	 * Adds one list entry per occurrence, so ids that appear more than once are listed more than
	 * once.
	 */
	private void findHREFAttributes(Iterator iterator) {
		while (iterator.hasNext()) {
			SOAPElement soapElement = (SOAPElement)iterator.next();
			String attachmentId = soapElement.getAttributeValue(HREF_ATTRIBUTE_NAME);
			if (attachmentId != null && attachmentId.length() > 0) {
				m_resetAttachmentList.add(attachmentId);
			}
		}
	} // findHREFAttributes(Iterator)


	/**
	 * Removes one occurrence; if another remains, a later element still needs the stream, so a
	 * reset is required.
	 */
	private boolean isResetRequired(String attachmentId) {
		m_resetAttachmentList.remove(attachmentId);
		return m_resetAttachmentList.contains(attachmentId);
	} // isResetRequired(String)

} // MultiPartSOAPDecoder
