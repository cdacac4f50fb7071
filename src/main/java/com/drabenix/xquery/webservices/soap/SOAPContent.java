/*
 * Describes the body content of a SOAP message in a WSDL binding: the body parts, literal or
 * encoded use, the namespace and any header entries. Encoded content is accepted only when its
 * encoding style contains SOAP.SOAP_ENCODING; otherwise the constructor or setEncodingStyle
 * throws. Headers count toward getSize, and updateParameters merges their sequence types into the
 * parameter array.
 */
package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArrayReferenceTokenizer;
import com.drabenix.util.CharString;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.util.ArrayList;
import java.util.List;

public class SOAPContent extends AbstractSOAPEntry {

	/**
	 * Never holds null entries, because addHeader skips null headers.
	 */
	private List<SOAPHeader> m_headers;
	// Unjoined list of parts.
	private List<CharArrayReference> m_bodyParts;
	
	public SOAPContent() {
		this.m_headers = new ArrayList<SOAPHeader>();
	}
	
	public SOAPContent(CharArrayReference parts, boolean isLiteral, CharArrayReference encodingStyle, CharArrayReference namespace) throws TLException {
		this.m_bodyParts = parseList(parts);
		setParts(parts);
		if (isLiteral) {
			m_isLiteral = isLiteral; 
		} else {
			// we do not allow for other encoding styles
			m_isLiteral = false;
			// A null encodingStyle also fails this check, so encoded content must name an encoding
			// style.
			if (!validateEncodingStyle(encodingStyle)) throw WSDLException.soapEncodingUnknown();			
		}
		m_namespace = namespace;
		m_headers = new ArrayList<SOAPHeader>();		
	}
	
	@Override
	public int getSize() { return super.getSize() + getAdditionalSize(); }
	@Override
	public int getAdditionalSize() { return m_headers != null ? m_headers.size() : 0; }
	@Override
	public boolean hasAdditionalParameters() { return m_headers != null && !m_headers.isEmpty(); }
	
	@Override
	public NamedSequenceType[] updateParameters(NamedSequenceType[] types, boolean isOverHTTP) {
		
		// Add additional NamedSequenceType's for all headers.
		if (hasAdditionalParameters()) {
			int headerSize = m_headers.size();
			NamedSequenceType[] updateTypes = new NamedSequenceType[types.length + headerSize];
			// Example: 2 body types and 1 header over HTTP give a 3-slot array, with the body
			// types at 0 and 1 and the header at 2. Otherwise the body types move to 1 and 2 and
			// the header goes to 0.
			System.arraycopy(types, 0, updateTypes, isOverHTTP ? 0 : headerSize, types.length);
			
			int offset = isOverHTTP ? types.length : 0;
			for (int i = 0; i < headerSize; i++) {
				updateTypes[offset+i] = m_headers.get(i).getSequenceType();
			}
			types = updateTypes;
		}
		return types;
	}

	public void setParts(CharArrayReference parts) {
		// Break space separated parts into a list
		this.m_bodyParts = parseList(parts);		
	}

	public List<CharArrayReference> getParts() {
		// Stays null after the no-argument constructor until setParts is called.
		return m_bodyParts;
	}
	
	public void addHeader(SOAPHeader header) {
		if (header != null) {
			m_headers.add(header);
		}
	}

	public List<SOAPHeader> getHeaders() { return m_headers; }

	@Override
	public void setEncodingStyle(String encodingStyle) throws TLException  {
		// When the check succeeds, validateEncodingStyle has already stored the matching token in
		// m_encodingStyle.
		if (!validateEncodingStyle(new CharString(encodingStyle))) throw WSDLException.soapEncodingUnknown();
	}
	
	private boolean validateEncodingStyle(CharArrayReference encodingStyle) {
		if (encodingStyle == null) {
			return false;
		}
		CharArrayReference token = null;
		boolean found = false;
		CharArrayReferenceTokenizer tokenizer = new CharArrayReferenceTokenizer(encodingStyle);
		
		// We are just looking for ONE of the following: SOAP.SOAP_ENCODING
		while ((token = tokenizer.nextToken()) != null) {
			// Only the first matching token is kept. Each non-matching token is released as the
			// loop passes it.
			if (SOAP.SOAP_ENCODING.equals(token)) {
				found = true;
				m_encodingStyle = token.toString();
				break;
			}
			token.release();
			token = null;
		}
		// After a match the loop breaks with the token still held, so it is released here once its
		// string form has been saved.
		if (token != null) {
			token.release();
			token = null;
		}
		return found;
	}
}
