package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.facets.simple.XSDNCName;
import com.drabenix.validation.facets.simple.XSDQName;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.types.XSAnyURI;
import com.drabenix.xml.types.XSNCName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;

/** Classes and methods for dynamically resolving QNames. */
public final class QNames {
	/** Resolves name into a QName and returns that value. */
	public static QName resolve(QueryRuntime runtime, CharArrayReference name) {
		return resolve(runtime, null, name, false);
	}
	
	/** Resolves name into a QName and returns that value. */
	public static QName resolve(QueryRuntime runtime, Object position, CharArrayReference name) {
		return resolve(runtime, position, name, false);
	}
	
	/** Resolves name into a QName and returns that value. */
	public static QName resolve(QueryRuntime runtime, CharArrayReference name, boolean isXMLSchema) {
		return resolve(runtime, null, name, isXMLSchema);
	}
	
	/** 
	 * Utility method that resolves name into a QName and returns that value.  name may have the format {uri}localName,
	 * prefix:localName or localName. Returns null if name cannot be resolved.
	 */
	public static QName resolve(QueryRuntime runtime, Object position, CharArrayReference name, boolean isXMLSchema) {
		assert runtime != null;
		assert name != null;
		
		QName result = null;
		
		// An empty name yields null without touching the name table.
		if (name.length() > 0) {
			QNameTable nameTable = runtime.getNameTable();
			
			CharArrayReference uri = CharArrayReference.NULL_REFERENCE;
			CharArrayReference localName = CharArrayReference.NULL_REFERENCE;
			try {
				// Handle the {uri}localName form.
				if (name.charAt(0) == '{') {
					int closeBraceIndex = name.indexOf('}');
					// A closing brace at index 0 cannot occur here since index 0 holds '{', so
					// this only rejects a name with no closing brace.
					if (closeBraceIndex > 0) {
						uri = name.getSubSequence(1, closeBraceIndex);
						localName = name.getSubSequence(closeBraceIndex + 1, name.length());
						// Validation of the URI and local name is applied only in XML Schema mode;
						// otherwise any text is accepted.
						if (!isXMLSchema || XSAnyURI.validate(uri) && XSDNCName.validate(localName)) {
							result = nameTable.get(uri, localName);
						}
					}
				} else {
					PrefixMapping prefixMapping = runtime.getPrefixMapping();
					int colonIndex = name.indexOf(':');
					if (colonIndex > 0) {					
						// uri holds the prefix here, not a namespace; it is turned into one
						// through the prefix mapping.
						uri = name.getSubSequence(0, colonIndex);
						localName = name.getSubSequence(colonIndex + 1, name.length());
						if (!isXMLSchema || XSDNCName.validate(uri) && XSDNCName.validate(localName)) {
							CharArrayReference namespace = prefixMapping.get(position, uri, -1);
							// An unbound prefix cannot be resolved and yields null.
							if (namespace != null) {
								result = nameTable.get(namespace, localName);
							}
						}
					} else {
						// The copy is released in the finally block like the substrings above.
						localName = name.copy(false);
						result = nameTable.get(prefixMapping.get(position, null, -1), localName);	// No prefix: use the default namespace.
					}
				}
			} finally {
				// Both references start as NULL_REFERENCE, so releasing is done on every path,
				// including when no substring was taken.
				uri.release();
				localName.release();
			}
		}
		return result;
	}
	
	/** Implements the fn:resolve-QName function. */
	public static XSQName resolveQName(XSQName result, XSString qName, InputSequence namespaces) throws TLException {
		assert result != null : "QNames::resolveQName(): result is null.";
		assert qName != null : "QNames::resolveQName(): qName is null.";
		assert namespaces != null : "QNames::resolveQName(): namespaces is null.";
		
		if (qName.isEmpty()) {
			result.makeEmpty();
		} else if (!XSDQName.isLegalQName(qName)) {	// Make sure we have a valid QName.
			DynamicContext.getInstance().error(DynamicException.invalidQName(qName.toString(), "fn:resolveQName"));
		} else {	// Look through the namespaces and try to resolve the prefix.
			// The prefix and URI are cleared first so that a null URI afterwards reliably means no
			// binding matched.
			result.setPrefix(null);
			result.setNamespaceURI((CharArrayReference) null);
			namespaces.storeAll(new ResolveQNameSequence(qName, result), 0);
			if (result.getNamespaceURI() == null) {	// If there's no matching prefix...
				DynamicContext.getInstance().error(DynamicException.noNamespaceFoundForPrefix(result.getPrefix().toString()));
			}
		}		
		return result;
	}
	
	/** Implements the fn:expanded-QName function. */
	public static XSQName expandedQName(XSQName result, XSString paramURI, XSString paramLocal) {
		assert result != null : "QNames::expandedQName(): result is null.";
		assert paramURI != null : "QNames::expandedQName(): paramURI is null.";
		assert paramLocal != null : "QNames::expandedQName(): paramLocal is null.";

		assert !paramURI.isEmpty() : "QNames::expandedQName(): paramURI is empty.";
		assert !paramLocal.isEmpty() : "QNames::expandedQName(): paramLocal is empty.";
		
		result.attach(paramLocal);
		// Although asserted non-empty, a zero-length URI still maps to no namespace.
		result.setNamespaceURI(paramURI.length() == 0 ? null : paramURI.copyValue(false));
		
		return result;
	}

	/** Implements the fn:QName function. */
	public static XSQName constructedQName(XSQName result, XSString paramURI, XSString paramQName) throws TLException {
		assert result != null : "QNames::constructedQName(): result is null.";
		assert paramURI != null : "QNames::constructedQName(): paramURI is null.";
		assert paramQName != null : "QNames::constructedQName(): paramLocal is null.";
		
		assert !paramQName.isEmpty() : "QNames::constructedQName(): paramLocal is empty.";
		
		result.attach(new XSQName(paramQName));
		result.setNamespaceURI(paramURI.length() == 0 ? null : paramURI.copyValue(false));
		// A prefixed name requires a non-empty URI; an unprefixed name may have none.
		if (!result.validate() || result.getPrefix() != null && (paramURI.isEmpty() || paramURI.length() == 0)) {	// If invalid or there's a prefix, but no URI. 
			DynamicContext.getInstance().error(DynamicException.invalidQName(paramQName.toString(), "fn:QName"));
		}
		return result;
	}

	/** Implements the fn:namespace-uri-from-QName function, returning an xs:anyURI. */
	public static XSAnyURI getNamespaceURIFromQName(XSAnyURI result, XSQName qName) {
		if (qName.isEmpty()) {
			result.makeEmpty();
		} else {
			CharArrayReference namespaceURI = qName.getNamespaceURI();
			if (namespaceURI == null) {
				// A QName in no namespace yields the zero-length URI, not the empty sequence.
				result.attach(CharArrayReference.NULL_REFERENCE);
			} else {
				result.attach(namespaceURI);
			}
		}
		return result;
	}
	
	/** Implements the fn:namespace-uri-from-QName function, returning an xs:string. */
	public static XSString getNamespaceURIFromQName(XSString result, XSQName qName) {
		if (qName.isEmpty()) {
			result.makeEmpty();
		} else {
			CharArrayReference namespaceURI = qName.getNamespaceURI();
			if (namespaceURI == null) {
				result.attach(CharArrayReference.NULL_REFERENCE);
			} else {
				result.attach(namespaceURI);
			}
		}
		return result;
	}
	
	/** Implements the fn:prefix-from-QName function. */
	public static XSString prefixFromQName(XSString result, XSQName paramQName) {
		CharArrayReference prefix = paramQName.getPrefix();
		// A zero-length prefix is treated the same as no prefix and gives the empty sequence.
		if (prefix == null || prefix.length() == 0) {
			result.makeEmpty();
		} else {
			result.attach(prefix);		
		}
		return result;
	}
	
	/** Implements the fn:local-name-from-QName function. */
	public static XSNCName getLocalNameFromQName(XSNCName result, XSQName qName) {
		// The cast relies on result being returned unchanged by the string overload.
		return (XSNCName) getLocalNameFromQName((XSString) result, qName);
	}
	
	/** Implements the fn:local-name-from-QName function except for casting to NCName. */
	public static XSString getLocalNameFromQName(XSString result, XSQName qName) {
		if (qName.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attach(qName.getLocalName());
		}
		return result;
	}
	
	/** Implements the fn:namespace-uri-for-prefix function. */
	public static XSString getNamespaceURIForPrefix(XSString resultURI, XSString paramPrefix, InputSequence namespaces) throws TLException {
		// resultURI is cleared by the sequence constructor, so it stays empty if the prefix is
		// unbound.
		namespaces.storeAll(new NamespaceURIForPrefixSequence(paramPrefix, resultURI), 0);
		return resultURI;
	}

	/** Implements the fn:in-scope-prefixes function. */
	public static InputSequence getInScopePrefixes(InputSequence namespaces) throws TLException {		
		InScopePrefixesSequence prefixes = new InScopePrefixesSequence();
		// All bindings are collected before the sequence is returned; its index is still -1, so
		// the caller must call next() first.
		namespaces.storeAll(prefixes, 0);
		return prefixes;
	}
}
