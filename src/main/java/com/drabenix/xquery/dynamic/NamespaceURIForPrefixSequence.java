package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.XSString;

/** Implements the function fn:namespace-uri-for-prefix. */
public class NamespaceURIForPrefixSequence extends AbstractOutputSequence {
	/** The prefix. */
	protected XSString m_prefix;
	
	/** The namespace URI. */
	protected XSString m_namespaceURI;
	
	public NamespaceURIForPrefixSequence(XSString prefix, XSString namespaceURI) {
		m_prefix = prefix;
		m_namespaceURI = namespaceURI;
		// The caller's result object is cleared here, so an empty result means no binding for the
		// prefix was found.
		m_namespaceURI.makeEmpty();
	}
	
	/** Returns the namespaceURI from this output sequence. */
	XSString getURIForPrefixSequence() {
		return m_namespaceURI;
	}
	
	/** Also checks the element's own namespace binding. */
	public void storeElement(int nodeId, CharArrayReference prefix, QName qName, int depth, ElementAnnotation annotation, boolean isEmpty) throws TLException {
		// The element's own name binding is checked as a namespace, one level deeper than the
		// element.
		if (qName.getNamespaceURI() != null) {
			storeNamespace(nodeId, prefix, qName.getNamespaceURI(), depth + 1, null, true);
		}
	}
	
	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth, AttributeMarkup markup, boolean complete) {
		// Bindings come from the outermost declaration inwards, so the last match is the one in
		// scope (an empty URI undeclares the prefix). A null prefix is compared as the zero-length prefix.
		if (m_prefix.equals(prefix == null ? CharArrayReference.NULL_REFERENCE : prefix)) {
			if (uri.length() == 0) m_namespaceURI.makeEmpty(); else m_namespaceURI.attach(uri);
		}		
	}
}
