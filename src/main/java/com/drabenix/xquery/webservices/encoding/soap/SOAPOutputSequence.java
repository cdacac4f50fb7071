package com.drabenix.xquery.webservices.encoding.soap;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.soap.SOAP;
import com.drabenix.xquery.webservices.soap.SOAPException;
import com.drabenix.xquery.webservices.types.WSDLTypes;

/**
 * An <code>OutputSequence</code> that accepts a parsed SOAP envelope.
 * <p>
 * The SOAP output is delegated to the decoder's result sequence as applicable;
 * depending on the header or body part being read, the target
 * <code>OutputSequence</code> can vary.
 * </p>
 */
public class SOAPOutputSequence extends DelegatingOutputSequence {
	/** The XQuery runtime. */
	private final QueryRuntime m_queryRuntime;

	/** Used to obtain per-invocation output sequences if necessary. */
	private final SOAPDecoder m_decoder;

	/** The QNames used for testing element and attribute names. */
	private final Names m_names;

	/** True if/once the SOAP <code>&lt;Header&gt;</code> is present. */
	private boolean m_isHeaderPresent;

	/** True if/once the SOAP <code>&lt;Body&gt;</code> is present. */
	private boolean m_isBodyPresent;

	/** The name of the current unknown header or fault child element. */
	private QName m_elementName;

	/** A buffer for accumulating attribute values among other things. */
	private UnsyncStringBuffer m_buffer;

	/**
	 * An object to test attribute values against the boolean datatype before
	 * testing mustUnderstand values.
	 */
	private XSBoolean m_boolean;

	/** The current output number. */
	private int m_output;

	/**
	 * The current output sequence to receive the output. If this is
	 * <code>null</code>, output is routed to its parent class (i.e. the
	 * target defined by <code>DelegatingOutputSequence</code>).
	 */
	private OutputSequence m_target;

	/** The depth at which the current target was selected. */
	private int m_targetDepth;

	/**
	 * Namespace correspondence remembrance facility; manages <soap:Body>-level
	 * namespaces.
	 */
	private Namespaces m_namespaces;

	/** The node ID used for output of the current result. */
	private int m_nodeId;

	/** The SOAP fault, should there be one. */
	private Fault m_fault;

	/** The name of the <code>xsi:type</code> attribute. */
	private static final CharArrayReference TYPE = new CharString("type");

	/**
	 * Initializes a <code>SOAPOutputSequence</code>.
	 * 
	 * @param queryRuntime
	 *            is the <code>QueryRuntime</code> associated with this
	 *            decoding operation
	 * @param decoder
	 *            is used to obtain per-invocation output sequences if necessary
	 */
	public SOAPOutputSequence(QueryRuntime queryRuntime, SOAPDecoder decoder) {
		// We use our own delegator, so we make our parent the
		// null output sequence:

		super(NullOutputSequence.getInstance());
		m_queryRuntime = queryRuntime;
		m_decoder = decoder;
		m_names = new Names();
		m_namespaces = new Namespaces();
	}

	/**
	 * <i>{@inheritDoc}</i>
	 */
	public void storeElement(int nodeId, CharArrayReference prefix,
			QName elementName, int depth, ElementAnnotation annotation,
			boolean isComplete) throws TLException {
		// Unless this is a SOAP infrastructure element per the first switch,
		// always route element events to the current output sequence, if there
		// is one:

		if (m_target != null) {
			// Events deeper than the element that selected the target are forwarded with their
			// depth rebased to the target. For example, depth 3 under a target picked at depth 2
			// becomes depth 1.
			if (depth > m_targetDepth) {
				// Depth is 0-based, hence > rather than >=; we're still placing
				// content directly in the target output sequence.

				m_target.storeElement(nodeId, prefix, elementName, depth
						- m_targetDepth, annotation, isComplete);
				return;
			}

			// Reaching the target's depth or shallower means its subtree has ended.
			untarget();
		}

		switch (depth) {
		case 0:
			validate(elementName, SOAP.ENVELOPE);
			initialize(elementName.getNamespaceURI());
			return;

		case 1:
			if (elementName == m_names.m_header) {
				if (m_isHeaderPresent) {
					throw SOAPException.incorrectElementOrder(elementName
							.getClarkForm().toString(), SOAP.HEADER.toString());
				} else if (m_isBodyPresent) {
					throw SOAPException.incorrectElementOrder(elementName
							.getClarkForm().toString(), SOAP.BODY.toString());
				} else {
					m_isHeaderPresent = true;
				}
			} else if (elementName == m_names.m_body) {
				if (m_isBodyPresent) {
					throw SOAPException.incorrectElementOrder(elementName
							.getClarkForm().toString(), SOAP.BODY.toString());
				} else {
					m_isBodyPresent = true;
					// Namespaces gathered outside the body are dropped so only body-level
					// declarations are carried into results.
					m_namespaces.clear();
					return;
				}
			} else {
				throw SOAPException.unrecognizedElement(elementName
						.getClarkForm().toString());
			}

			return;

		case 2:
			// Children of the SOAP header or body:

			if (elementName == m_names.m_fault) {
				m_fault = new Fault();
				m_names.initializeForFault(m_queryRuntime);
				return;
			}

			if (m_isBodyPresent) {
				// RPC result parts appear one level deeper:
				if (m_decoder.isRPC()) {
					return;
				}

				OutputSequence target = m_decoder.getBodyPart(m_output);

				if (target != null) {
					++m_output;
					retarget(target, depth);
					// The body-part path numbers nodes from the running m_nodeId, while the header
					// and RPC paths pass the parser's nodeId through unchanged.
					target.storeElement(++m_nodeId, prefix, elementName, 0,
							annotation, isComplete);
					// In-scope namespaces are re-emitted on the part's root element, since the
					// envelope ancestors that declared them are not copied.
					m_nodeId = m_namespaces.output(m_nodeId, target);
					return;
				} else {
					throw SOAPException.unrecognizedElement(elementName
							.getClarkForm().toString());
				}
			} else {
				assert m_isHeaderPresent;
				OutputSequence target = m_decoder.getHeader(elementName);

				if (target != null) {
					retarget(target, depth);
					target.storeElement(nodeId, prefix, elementName, 0,
							annotation, isComplete);
					m_nodeId = m_namespaces.output(m_nodeId, target);
				} else {
					// Unknown headers are swallowed into a null sink, but their name is kept so a
					// mustUnderstand attribute can be reported against it.
					retarget(NullOutputSequence.getInstance(), depth);
					m_elementName = elementName;
				}

				return;
			}

		case 3:
			// RPC result parts, or the children of a SOAP fault:

			if (m_fault == null && m_decoder.isRPC()) {
				OutputSequence target = m_decoder.getBodyPart(m_output);

				if (target != null) {
					++m_output;
					retarget(target, depth);
					target.storeElement(nodeId, prefix, elementName, 0,
							annotation, isComplete);
					m_nodeId = m_namespaces.output(m_nodeId, target);
					break;
				} else {
					throw SOAPException.unrecognizedElement(elementName
							.getClarkForm().toString());
				}
			}

		// A non-RPC depth-3 element and the RPC-with-fault case fall through here. Inside a fault,
		// the element name is recorded so storeText can route faultcode and faultstring text.
		default:
		}

		if (m_fault != null) {
			m_elementName = elementName;
		}
	}

	/**
	 * <i>{@inheritDoc}</i>
	 */
	public void storeNamespace(int nodeId, CharArrayReference prefix,
			CharArrayReference uri, int depth, AttributeMarkup markup,
			boolean isComplete) throws TLException {
		if (m_target != null) {
			if (depth > m_targetDepth) {
				// Depth is 0-based, hence > rather than >=; we're still placing
				// content directly in the target output sequence.

				m_target.storeNamespace(nodeId, prefix, uri, depth
						- m_targetDepth, markup, isComplete);
				return;
			}
		}

		// Only declarations at depths 0 through 3 are recorded. Depth 1 counts as envelope level,
		// and depth 3 as a reserved scope that overwrites the same prefix.
		if (depth < 4) {
			if (isComplete) {
				CharArrayReference value;
				// A fragmented URI is gathered in m_buffer, which is shared with attribute
				// handling, so it must be cleared straight after use.
				boolean isBuffered = (Strings.lengthOf(m_buffer) > 0);

				if (isBuffered) {
					value = m_buffer.append(uri);
				} else {
					value = uri;
				}

				m_namespaces.map(prefix, value, depth == 1, depth == 3);

				if (isBuffered) {
					m_buffer.clear();
				}
			} else {
				if (m_buffer == null) {
					m_buffer = new UnsyncStringBuffer();
				}

				m_buffer.append(uri);
			}
		}
	}

	/**
	 * <i>{@inheritDoc}</i>
	 */
	public void storeAttribute(int nodeId, CharArrayReference prefix,
			QName attributeName, CharArrayReference attributeValue, int depth,
			TypeAnnotation annotation, AttributeMarkup markup,
			boolean isComplete) throws TLException {
		if (m_target != null) {
			if (depth > m_targetDepth) {
				// Depth is 0-based, hence > rather than >=; we're still placing
				// content directly in the target output sequence.

				if (depth == m_targetDepth + 1) {
					// Directly within the target; watch for any mustUnderstand
					// attributes, given they can't be propagated.

					if (null != m_elementName) {
						if (attributeName == m_names.m_mustUnderstand) {
							boolean isError = checkBoolean(
									m_names.m_mustUnderstand, attributeValue,
									isComplete);

							// A true mustUnderstand on a header with no target is an error,
							// because the header cannot be processed. An incomplete value is not
							// checked until its last fragment arrives.
							if (isComplete && isError) {
								throw SOAPException.unknownHeader(
										m_elementName.getClarkForm().toString(),
										String.valueOf(isError));
							}
						}
					}
				}
				if (null == m_elementName && (attributeName == m_names.m_xsiType2001
						|| attributeName == m_names.m_xsiType1999 || attributeName == m_names.m_arrayType)) {
					// The xsi:type (or soapenc:arrayType) prefix must be declared on its element (the
					// target or one below), or the QName-valued attribute would lose its namespace.
					nodeId = handleXSIType(nodeId, attributeValue,
							depth, isComplete);
				}

				m_target.storeAttribute(nodeId, prefix, attributeName,
						attributeValue, depth - m_targetDepth, annotation,
						markup, isComplete);

				return;
			}
		}
	}

	/**
	 * <i>{@inheritDoc}</i>
	 */
	public void storeText(int nodeId, CharArrayReference text, int depth,
			boolean isComplete) throws TLException {
		if (m_target != null) {
			if (m_targetDepth < depth) {
				m_target.storeText(nodeId, text, depth - m_targetDepth,
						isComplete);
			} else {
				// Text at or above the target depth closes the target, but processing continues
				// with the depth switch below.
				untarget();
			}
		}

		switch (depth) {
		case 4:
			// Text at depth 4 is fault content only while a fault is open; otherwise it falls to
			// the default delegate.
			if (m_fault != null) {
				if (m_elementName == m_names.m_faultCode) {
					m_fault.setCode(text, isComplete);
				} else if (m_elementName == m_names.m_faultString) {
					m_fault.setString(text, isComplete);
				}

				break;
			}

		default:
			super.storeText(nodeId, text, depth, isComplete);
			break;
		}
	}

	/**
	 * <i>{@inheritDoc}</i>
	 */
	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name,
			CharArrayReference systemId, CharArrayReference publicId,
			DocTypeMarkup markup, boolean isComplete) throws TLException {
		throw SOAPException.doctypeInSOAP("<!DOCTYPE " + name + "...");
	}

	/**
	 * <i>{@inheritDoc}</i>
	 */
	public void storePI(int nodeId, CharArrayReference target,
			CharArrayReference data, int depth, CharArrayReference white,
			boolean isComplete) throws TLException {
		throw SOAPException.processingInstructionInSOAP("<?" + target + white
				+ data + (isComplete ? "?>" : "..."));
	}

	/**
	 * <i>{@inheritDoc}</i>
	 */
	public void setComplete() throws TLException {
		// The parent is completed even if completing the target throws.
		try {
			if (m_target != null) {
				m_target.setComplete();
			}
		} finally {
			super.setComplete();
		}
	}

	/**
	 * Resets this output sequence, permitting reuse. {@link #setComplete()}
	 * must be invoked before invoking this method.
	 */
	final void reset() {
		m_output = 0;
		m_fault = null;
		m_elementName = null;
		// Per-envelope state is cleared; the names table is kept and reinitialised only if the
		// namespace changes.
		m_isBodyPresent = m_isHeaderPresent = false;
		m_target = null;
		m_nodeId = 0;
		m_namespaces.clear();

		if (m_buffer != null) {
			m_buffer.clear();
		}
	}

	/**
	 * Gets the SOAP fault as a <code>SOAPException</code>.
	 * 
	 * @return the fault or <code>null</code>
	 */
	final SOAPException getFault() {
		return (m_fault != null) ? m_fault.generate() : null;
	}

	/**
	 * Raises the fault, if there is one.
	 */
	final void raiseFaultIfPresent() throws TLException {
		SOAPException fault = getFault();

		if (fault != null) {
			throw fault;
		}
	}

	/**
	 * Initializes <code>m_names</code> with the given SOAP namespace, if they
	 * haven't been initialized yet with the given namespace. This may result in
	 * the <code>QName</code>s being reinitialized if the name has been
	 * previously used for one namespace and is now used for a different
	 * namespace. This case should not occur within a single SOAP envelope, but
	 * might occur between separate envelopes.
	 * 
	 * @param namespace
	 *            is the namespace used for naming the SOAP <code>QName</code>s
	 */
	private void initialize(CharArrayReference namespace) {
		m_names.initialize(m_queryRuntime, namespace);
	}

	/**
	 * Validates that the given element name represents an element whose opening
	 * or closing tag is considered valid (e.g. whether it's in the SOAP
	 * namespace and the name is correct).
	 * 
	 * @param tagName
	 *            is the name of the tag
	 * @param localName
	 *            is the expected local name of the tag
	 * @exception TLException
	 *                if the tag name was invalid
	 */
	private static void validate(QName tagName, CharArrayReference localName)
			throws TLException {
		if (!tagName.getLocalName().equals(localName)
				|| !validateNamespace(tagName.getNamespaceURI())) {
			throw SOAPException.unrecognizedElement(tagName.getClarkForm()
					.toString());
		}
	}

	/**
	 * Validates the given namespace against supported SOAP namespaces.
	 * 
	 * @param namespace
	 *            is the namespace that SOAP elements are expected to use
	 * @return <code>true</code> if <code>namespace</code> is a supported
	 *         SOAP namespace, <code>false</code> otherwise
	 */
	private static boolean validateNamespace(CharArrayReference namespace) {
		// Only the SOAP 1.1 envelope namespace is accepted.
		return namespace.equals(SOAP.SOAP_1_1_NAMESPACE);
	}

	/**
	 * Retargets this <code>OutputSequence</code> upon encountering an
	 * element.
	 * 
	 * @param target
	 *            is the new target
	 * @param depth
	 *            gives the depth of <code>target</code>'s entry
	 */
	private void retarget(OutputSequence target, int depth) {
		m_target = target;
		m_targetDepth = depth;
		m_elementName = null;
	}

	/**
	 * Untargets this output sequence, reverting to its parent.
	 */
	private void untarget() {
		m_target = null;
	}

	/**
	 * Checks if the given boolean literal qualifies as <code>true</code> for
	 * the purposes of <code>mustUnderstand</code> values, which match the
	 * codomain of xsd:boolean, allowing both "0" and "false" as valid false
	 * values and "1" and "true" as valid true values.
	 * 
	 * @param name
	 *            is the name of the attribute which has the given value
	 * @param value
	 *            is the boolean value to check
	 * @param isComplete
	 *            is true if the value is complete
	 * @return <code>true</code> if the value represents <code>true</code>,
	 *         <code>false</code> if it represents <code>false</code>, or it
	 *         is incomplete
	 * @exception TLException
	 *                is thrown if the value does not match the lexical or value
	 *                space of the boolean datatype
	 */
	private boolean checkBoolean(QName name, CharArrayReference value,
			boolean isComplete) throws TLException {
		boolean result = false;

		if (isComplete) {
			if (m_boolean == null) {
				m_boolean = new XSBoolean();
			}

			// A value that arrived in fragments is joined with its last piece before validation,
			// and the shared buffer is cleared for the next use.
			if (m_buffer != null && m_buffer.length() > 0) {
				value = m_buffer.append(value);
				m_boolean.attach(value);
				m_buffer.clear();
			} else {
				m_boolean.attach(value);
			}

			if (m_boolean.validate()) {
				result = m_boolean.getBooleanValue();
			} else {
				// A value outside the boolean lexical space raises a validation error rather than
				// counting as false.
				throw ValidationConstraint.simpleTypeValidation(name
						.getClarkForm().toString(), value.toString(),
						DataTypes.NAMES[12].toString());
			}
		} else {
			if (m_buffer == null) {
				m_buffer = new UnsyncStringBuffer();
			}

			m_buffer.append(value);
		}

		return result;
	}

	/**
	 * Handles potentially fragmented <code>xsi:type</code> values, pushing the 
	 * namespace, in scope in the result, onto the target output sequence, if 
	 * the attribute has a namespace prefix.
	 * 
	 * @param nodeId
	 *            is the nodeId to associate with the namespace, if any, pushed
	 * 			  out to the target output sequence
	 * @param value
	 *            is either the complete <code>xsi:type</code> value or a
	 *            fragment thereof
	 * @param depth 
	 * 			  is the original depth of the attribute to find the namespace in scope for
	 * @param isComplete
	 *            is true if <code>value</code> is complete, false otherwise
	 * @return the last assigned position for the sequence; same as the previous, 
	 * 		   nodeId if no namespace was output
	 */
	private int handleXSIType(int nodeId, CharArrayReference value, int depth,
			boolean isComplete) throws TLException {
		if (isComplete) {
			boolean isBuffered = (Strings.lengthOf(m_buffer) > 0);

			if (isBuffered) {
				value = m_buffer.append(value);
			}

			// The attribute depth is rebased to the target, as for forwarded events.
			nodeId = m_namespaces.outputNamespace(nodeId, m_target, depth - m_targetDepth, value);

			if (isBuffered) {
				m_buffer.clear();
			}
		} else {
			if (m_buffer == null) {
				m_buffer = new UnsyncStringBuffer();
			}

			m_buffer.append(value);
		}
		
		return nodeId;
	}

	/**
	 * The QNames used for testing element and attribute names.
	 */
	private static final class Names {
		/** True if and only if this names has been initialized. */
		private boolean m_isInitialized;

		/** <soap:Envelope>. */
		private QName m_envelope;

		/** <soap:Header>. */
		private QName m_header;

		/** <soap:Body>. */
		private QName m_body;

		/** <soap:Fault>. */
		private QName m_fault;

		/** The 'soap:mustUnderstand' attribute. */
		private QName m_mustUnderstand;

		/** <faultCode>. */
		private QName m_faultCode;

		/** <faultString>. */
		private QName m_faultString;

		/** xsi:type (1999 XSI namespace). */
		private QName m_xsiType1999;

		/** xsi:type (2001 XSI namespace). */
		private QName m_xsiType2001;

		/** soapenc:arrayType. */
		private QName m_arrayType;

		/**
		 * Initializes all <code>QName</code>s for the SOAP namespace.
		 * 
		 * @param queryRuntime
		 *            is the XQuery runtime
		 * @param namespace
		 *            is the namespace to use for the SOAP <code>QName</code>s
		 */
		final void initialize(QueryRuntime queryRuntime,
				CharArrayReference namespace) {
			// The names are rebuilt only when the envelope namespace differs from the last one.
			// The fault names are nulled so initializeForFault looks them up again.
			if (!m_isInitialized
					|| !m_envelope.getNamespaceURI().equals(namespace)) {
				m_isInitialized = true;
				QNameTable names = queryRuntime.getNameTable();
				m_envelope = names.get(namespace, SOAP.ENVELOPE);
				m_header = names.get(namespace, SOAP.HEADER);
				m_body = names.get(namespace, SOAP.BODY);
				m_fault = names.get(namespace, SOAP.FAULT);
				m_mustUnderstand = names.get(namespace, SOAP.MUST_UNDERSTAND);
				m_xsiType2001 = names.get(com.drabenix.xquery.Namespaces.XSI_URI, TYPE);
				m_xsiType1999 = names.get(com.drabenix.xquery.Namespaces.XSI_1999_URI, TYPE);
				m_arrayType = names.get(com.drabenix.xquery.Namespaces.WSDL_SOAPENC_URI, WSDLTypes.ARRAY_TYPE);
				m_faultCode = null;
				m_faultString = null;
			}
		}

		/**
		 * Initializes the QNames for a fault.
		 * 
		 * @param queryRuntime
		 *            is the XQuery runtime
		 */
		final void initializeForFault(QueryRuntime queryRuntime) {
			if (m_faultCode == null) {
				QNameTable names = queryRuntime.getNameTable();
				// The faultcode and faultstring names have no namespace, so they are looked up
				// with a null URI.
				m_faultCode = names.get(null, SOAP.FAULT_CODE);
				m_faultString = names.get(null, SOAP.FAULT_STRING);
			}
		}
	}
}
