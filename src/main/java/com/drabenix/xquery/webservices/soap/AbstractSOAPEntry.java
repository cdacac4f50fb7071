package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArrayReferenceTokenizer;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the SOAP binding elements (soap:body, soap:header, soap:fault): whether the
 * content is literal or encoded, its encoding style and its namespace.
 */
public abstract class AbstractSOAPEntry extends MessageBinding {
	protected boolean m_isLiteral;
	protected String m_encodingStyle;
	protected CharArrayReference m_namespace;

	public void setLiteral(boolean isLiteral) {
		m_isLiteral = isLiteral;
	}

	public CharArrayReference getNamespace() {
		return m_namespace;
	}

	public void setEncodingStyle(String encodingStyle) throws TLException {
		m_encodingStyle = encodingStyle;
	}

	/**
	 * Splits a whitespace-separated list (a parts attribute) into copies of its tokens; null gives
	 * null, which stands for "all parts".
	 */
	protected static List<CharArrayReference> parseList(CharArrayReference list) {
		// Only null means all parts; an empty or blank list gives an empty list, which names no
		// part.
		if (list == null)
			return null;
		List<CharArrayReference> result = new ArrayList<CharArrayReference>();
		CharArrayReferenceTokenizer tokenizer = new CharArrayReferenceTokenizer(list);
		CharArrayReference token;
		while ((token = tokenizer.nextToken()) != null) {
			// The copy is kept and the token released, so the list holds none of the tokenizer's
			// own tokens.
			result.add(token.copy(true));
			token.release();
		}
		return result;
	}
}
