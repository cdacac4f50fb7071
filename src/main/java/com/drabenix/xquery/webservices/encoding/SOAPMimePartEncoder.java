package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * An encoder producing SOAP RPC encoded messages from query results. Additionally this
 * encoder matches a mapping between input parameters and the corresponding Mime part
 * identifier to generate the appropriate <code>href</code> attribute for mime parts
 */
public class SOAPMimePartEncoder
    extends SOAPEncoder
{
	/** Maps <code>QName</code> object of named parameters to <code>CharArrayReference</code>
	 *  objects indicating a MIME-Part IDREF */
	private Map m_attachmentMap;
	
	/** <code>QName</code> object defining the <code>href</code> attribute QName */ 
	private final QName m_hrefQName;
	
	/** Creates a new Mime Part encoder for SOAP messages */
	public SOAPMimePartEncoder(QueryRuntime runtime, List input, NamedSequenceType[] headers, 
    	QName name, CharArrayReference namespace, boolean isRPC)
	{
		super(runtime, input, headers, name, namespace, isRPC);
		
		// The href attribute name (no namespace) is looked up in the runtime name table.
		m_hrefQName = m_queryRuntime.getNameTable().get(new com.drabenix.util.CharString("href"));
	}
	
	/** Implements <code>Encoder.encode(QName, InputSquence, OutputStream)</code> */
	public void encode(QName name, InputSequence value, OutputStream out)
			throws TLException
	{
		assert(m_wrapper != null) : "SOAPRPCEncoder::encode(): m_wrapperVar is null.";

		assert(m_attachmentMap != null) : "SOAPMimePartEncoder::encode(QName, InputSequence, OutputStream): m_attachmentMap is null";
		// setAttachmentMap must be called before encoding. Parameters found in the map become an
		// href reference instead of inline content.
		CharArrayReference refID = (CharArrayReference) m_attachmentMap.get(name);
		
		if (refID != null) {
			addHREFElement(name, refID);
			// The parameter is still counted so the base encoder's position in the input list
			// stays in step.
			m_inputCounter++;
		}
		else {
			super.encode(name, value, out);
		}
	}
	
	/** Implements <code>Encoder.encode(QName, TypedValue, OutputStream)</code> */
	public void encode(QName name, TypedValue value, OutputStream out) throws TLException
	{
		assert(m_wrapper != null) : "SOAPRPCEncoder::encode(): m_wrapperVar is null.";

		assert(m_attachmentMap != null) : "SOAPMimePartEncoder::encode(QName, TypedValue, OutputStream): m_attachmentMap is null";
		CharArrayReference refID = (CharArrayReference) m_attachmentMap.get(name);

		if (refID != null) {
			addHREFElement(name, refID);
			m_inputCounter++;
		} else {
			super.encode(name, value, out);
		}
	}

	/** This method closes the current MimePart */
	public void end(OutputStream out)
			throws TLException
	{
		// Unlike the base class, Body is not opened here when no parameter was written.
		m_wrapper.setComplete();
	}

	public final void setAttachmentMap(Map attachmentMap)
	{
		m_attachmentMap = attachmentMap;
	}
	
	/** Creates a new HREF element as defined by W3C SOAP with attachment.
	 * Generates a parameter element followed by a href attribute that contains the argument
	 * "ref ID" as attribute value.
	 */
	private void addHREFElement(QName name, CharArrayReference refID) throws TLException {
		int attribIdx = 0;
		// attribIdx becomes 1 for the element and 2 for the attribute.
		m_wrapper.storeElement(++attribIdx, null, name, ARGUMENT_DEPTH, null, false);
		m_wrapper.storeAttribute(++attribIdx, null, m_hrefQName, refID, ARGUMENT_DEPTH + 1, null, null, true);
	}
}
