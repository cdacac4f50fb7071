package com.drabenix.xquery.streaming.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;

/**
 * This class will be plugged into parsers as the ContentHandler. It will parse
 * the data according to the assigned OutputSequence. The fact that this class
 * relies on SAX imposes certain minimum requirements on documents sent to the
 * platform.
 */
public class OutputSequenceContentHandler implements ContentHandler, LexicalHandler, ErrorHandler {

	/** The QueryRuntime for this execution */
	private final QueryRuntime m_queryRuntime;
	
	/** The document URI to assign. This can be null or NULL_REFERENCE. */
	private CharArrayReference m_documentURI;

	/** The OutputSequence to parse to. */
	protected OutputSequence m_outputSequence;

	/** The depth to use. */
	protected int m_depth;

	/**
	 * A flag that when true will prevent documents or fragments from being
	 * stored.
	 */
	private boolean m_doNotIncludeDocument;

	/** A list to hold prefix/URI pairs of namespace mappings while parsing. */
	private List<String> m_namespaces;
	
	/** The property accessor to set in a model document. This may be null. */
	private PropertyAccessor m_propertyAccessor;

	/** A CharArraySequence used to wrap around the data buffer. */
	private final CharArraySequence m_sequence;

	/** A StringBuffer used to convert attributes and elements to Strings. */
	private final UnsyncStringBuffer m_buffer;

	/** A secondary buffer. */
	private final UnsyncStringBuffer m_buffer2;

	/** The current node id. */
	private int m_nodeId;

	/** The last node type parsed. */
	private int m_lastNodeType;

	/** Whether or not parsing is inside of a CDATA section. */
	private boolean m_inCDATA;

	/** Whether or not white space should be preserved. */
	private boolean m_isWhiteSpacePreserve;
	
	/** Whether or not a DOCTYPE has been seen or not */
	private boolean m_hasDoctypeBeenSeen;
	
	/** Whether or not to suppress marking the output sequence as complete */
	private final boolean m_suppressSetComplete;
	
	/** Whether or not the parsing is of nested data */
	private boolean m_modelingNestedData;
	
	/**
	 * Basic constructor.
	 * 
	 * @param qr
	 * 				The QueryRuntime for this execution
	 * @param os
	 *            The OutputSequence to use.
	 * @param twsp
	 *            Whether or not white space should be preserved.
	 */
	public OutputSequenceContentHandler(QueryRuntime qr, OutputSequence os, boolean twsp) {

		// The sequence is marked complete at endDocument unless a caller opts out through the
		// four-argument constructor.
		this(qr, os, twsp, false);

	}

	/**
	 * Creates an OutputSequenceContentHandler
	 * 
	 * @param qr
	 * 				The QueryRuntime for this execution
	 * @param outputSequence
	 *            The OutputSequence to use.
	 * @param preserveWhiteSpace
	 *            Whether or not white space should be preserved.
	 * @param suppressSetComplete
	 *            Whether or not to suppress marking the output sequence as
	 *            complete
	 */
	public OutputSequenceContentHandler(QueryRuntime qr, OutputSequence outputSequence,
			boolean preserveWhiteSpace, boolean suppressSetComplete) {

		assert (outputSequence != null) : "OutputSequenceContentHandler(): outputSequence is null.";

		this.m_queryRuntime = qr;
		this.m_outputSequence = outputSequence;
		this.m_isWhiteSpacePreserve = preserveWhiteSpace;

		// One reusable wrapper is retargeted at each SAX char array. Anything that keeps it past a
		// store call sees only the latest chunk.
		m_sequence = new CharArraySequence(CharArrayReference.NULL_REFERENCE.getArray());
		m_buffer = new UnsyncStringBuffer();
		m_buffer2 = new UnsyncStringBuffer();

		this.m_suppressSetComplete = suppressSetComplete;

	}

	public void setDocumentLocator(Locator locator) {

		// ignored

	}

	public void startDocument() throws SAXException {

		// bumpDepth sets the flag that skips this, so fragment parsing adds no document node and
		// keeps its node-id numbering.
		if (!m_doNotIncludeDocument) {

			endContent();

			// Node ids restart at 0 per document, and -1 marks that no content run is open.
			m_nodeId = 0;
			m_lastNodeType = -1;

			try {
				m_outputSequence.storeDocument(m_documentURI, m_propertyAccessor);
			} catch (TLException e) {
				throw new SAXException(e);
			}

		}

	}

	public void endDocument() throws SAXException {

		if (!m_doNotIncludeDocument) {

			endContent();

			try {

				try {

					m_outputSequence.endDocument();

				} finally {

					// Completion is set in the finally block, so readers of the sequence are
					// released even if endDocument throws.
					if (!m_suppressSetComplete) {
						// In a finally block so the sequence is completed even if endDocument fails.
						m_outputSequence.setComplete();
					}

				}

			} catch (TLException tle) {

				throw new SAXException(tle);

			}

		}

	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {

		if (m_namespaces == null) {

			m_namespaces = new ArrayList<String>();

		}

		// Mappings are queued as flat prefix/URI pairs and emitted on the next startElement,
		// because SAX reports them before the element they belong to.
		m_namespaces.add(prefix);
		m_namespaces.add(uri);

	}

	public void endPrefixMapping(String prefix) throws SAXException {

	}

	public void startElement(String uri, String lname, String name, Attributes attrs) throws SAXException {

		assert (name != null);
		assert (lname != null);
		assert (attrs != null);

		// Any open text, comment or whitespace run is closed before the element, so its
		// terminating store keeps the earlier node id and depth.
		endContent();
		m_lastNodeType = 1;

		try {

			UnsyncStringBuffer prefix = null;
			int index = name.indexOf(':');

			// NOTE: in the case of the empty namespace, we are INTENTIONALLY converting
			// a 0-length String to null.
			QNameTable nt = m_queryRuntime.getNameTable();
			QName elementName = null;
			if (uri == null || uri.length() == 0) {
				// If the uri is an empty string, then it is interpreted as no namespace
				elementName = nt.get((String) null, lname);
			} else {
				// Create an element name out of the uri and localName strings
				elementName = nt.get(uri, lname);
			}

			// <foo:element xmlns:foo="uri">...</foo:element>
			// the prefix "foo" ends at index 4

			if (index > 0) {

				m_buffer.clear();
				prefix = m_buffer.append(name, 0, index);

			}

			// The element takes the next id. Its namespaces and attributes follow with later ids,
			// one level deeper.
			m_outputSequence.storeElement(++m_nodeId, prefix, elementName, m_depth, null, false);

			if (m_namespaces != null && !m_namespaces.isEmpty()) {

				// Each startPrefixMapping adds exactly two entries, so an odd count means the
				// pairs are misaligned.
				assert ((m_namespaces.size() & 0x01) == 0) : "OutputSequenceContentHandler::startElement(): odd number of mappings.";

				for (Iterator<String> i = m_namespaces.iterator(); i.hasNext();) {

					String prefix2 = i.next();
					String uri2 = i.next();
					
					// an empty prefix denotes the default namespace
					if (prefix2 != null && prefix2.length() == 0) {
						prefix2 = null;
					}

					m_buffer.clear();
					m_buffer2.clear();

					// m_buffer and m_buffer2 are reused for every pair. Their contents are only
					// valid for the duration of this call.
					m_outputSequence.storeNamespace(++m_nodeId, prefix2 != null ? m_buffer.append(prefix2) : null,
							m_buffer2.append(uri2), m_depth + 1, null, true);

				}

				// Mappings are cleared so they attach only to the element that declared them.
				m_namespaces.clear();

			}

			for (int i = 0, length = attrs.getLength(); i < length; i++) {

				CharString attPrefix;
				index = attrs.getQName(i).indexOf(':');

				if (index > 0) {

					attPrefix = new CharString(attrs.getQName(i), 0, index);

				} else {

					attPrefix = null;

				}

				// Create an attribute name out of the uri and localName strings
				String attUri = attrs.getURI(i);
				QName attName = null;
				if (attUri == null || attUri.length() == 0) {
					// If the uri is an empty string, then the attribute has no namespace
					attName = nt.get((String) null, attrs.getLocalName(i));
				} else {
					attName = nt.get(attUri, attrs.getLocalName(i));
				}

				m_buffer.clear();
				m_outputSequence.storeAttribute(++m_nodeId, attPrefix, attName,
						m_buffer.append(attrs.getValue(i)), m_depth + 1, null,
						null, true);

			}

			// Depth grows only after the attributes are stored, and they are stored explicitly at
			// m_depth + 1.
			m_depth++;

		} catch (TLException tle) {

			throw new SAXException(tle);

		}

	}

	public void endElement(String uri, String lname, String name) throws SAXException {

		endContent();
		m_lastNodeType = 1;
		// Closing any trailing text first lets its terminating store use the child depth before it
		// drops.
		m_depth--;

	}

	public void characters(char[] ch, int start, int length) throws SAXException {

		// Character data outside the root element is routed to whitespace handling, unless nested
		// data is being modelled.
		if (m_depth == 0 && (m_modelingNestedData == false)) {
			
			ignorableWhitespace(ch, start, length);
			
		} else {
			
			// 4 = CDATA, 3 = text
			int type = (m_inCDATA) ? 4 : 3;
			
			try {
				
				// Consecutive chunks of the same kind share one node id. SAX may split a single
				// text run across several calls.
				if (m_lastNodeType != type) {
					
					endContent();
					
					m_lastNodeType = type;
					m_nodeId++;
					
				}
				
				m_sequence.retarget(ch);
				m_sequence.reposition(start, length);
				
				if (m_inCDATA) {
					
					m_outputSequence.storeCData(m_nodeId, m_sequence, m_depth, false);
					
				} else {
					
					m_outputSequence.storeText(m_nodeId, m_sequence, m_depth, false);
					
				}
				
			} catch (TLException tle) {
				
				throw new SAXException(tle);
				
			}
			
		}
		
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

		// 3 = text, 19 = white space
		int type = (m_isWhiteSpacePreserve) ? 3 : 19;

		// The same run-merging rule applies here. Preserved whitespace shares type 3 with text, so
		// it merges into an adjacent text node.
		if (m_lastNodeType != type) {

			endContent();

			m_lastNodeType = type;
			m_nodeId++;

		}

		try {

			m_sequence.retarget(ch);
			m_sequence.reposition(start, length);

			if (m_isWhiteSpacePreserve) {

				m_outputSequence.storeText(m_nodeId, m_sequence, m_depth, false);

			} else {

				m_outputSequence.storeWhiteSpace(m_nodeId, m_sequence, m_depth, false);

			}

		} catch (TLException tle) {

			throw new SAXException(tle);

		}

	}

	public void processingInstruction(String target, String data) throws SAXException {

		assert (target != null);
		assert (data != null);

		// Each PI is a complete node, so every PI takes its own node id.
		if (m_lastNodeType != 7) {

			endContent();

			m_lastNodeType = 7;

		}

		m_nodeId++;

		m_buffer.clear();
		m_buffer2.clear();

		try {

			m_outputSequence.storePI(m_nodeId, m_buffer.append(target), m_buffer2.append(data), m_depth, CharArrayReference.SPACE, true);

		} catch (TLException tle) {

			throw new SAXException(tle);

		}

	}

	public void skippedEntity(String name) throws SAXException {

		// ignored

	}

	public void startDTD(String name, String publicId, String systemId) throws SAXException {

		// There can only be one doctype for a document...
		if (!m_hasDoctypeBeenSeen) {

			m_buffer.clear();
			m_buffer2.clear();

			if (publicId != null) {

				m_buffer2.append("PUBLIC \"");
				m_buffer2.append(publicId);

				if (systemId != null) {

					m_buffer2.append("\" \"");
					m_buffer2.append(systemId);

				}

				m_buffer2.append('"');

			} else if (systemId != null) {

				m_buffer2.append("SYSTEM \"");
				m_buffer2.append(systemId);
				m_buffer2.append('"');

			}

			try {

				// Without a public or system id the external-id argument is null.
				m_outputSequence.storeDocTypeDeclaration(1, m_buffer.append(name), (publicId != null || systemId != null) ? m_buffer2 : null, null, null, true);

			} catch (TLException tle) {

				throw new SAXException(tle);

			}

		}

	}

	public void endDTD() throws SAXException {

		// A second DOCTYPE SHOULD cause an error, but we will not throw one.
		// Instead, we will ignore any after the first one
		m_hasDoctypeBeenSeen = true;

	}

	public void startEntity(String name) throws SAXException {

		// ignored

	}

	public void endEntity(String name) throws SAXException {

		// ignored

	}

	public void startCDATA() throws SAXException {

		m_inCDATA = true;

	}

	public void endCDATA() throws SAXException {

		m_inCDATA = false;

	}

	public void comment(char[] ch, int start, int length) throws SAXException {

		try {

			if (m_lastNodeType != 8) {

				endContent();

				m_lastNodeType = 8;
				m_nodeId++;

			}

			m_sequence.retarget(ch);
			m_sequence.reposition(start, length);

			m_outputSequence.storeComment(m_nodeId, m_sequence, m_depth, false);

		} catch (TLException tle) {

			throw new SAXException(tle);

		}

	}

	public void warning(SAXParseException spe) throws SAXException {

		TLException tle;

		// A TLException wrapped by the parser is unwrapped, so the original is reported rather
		// than a new wrapper.
		if (spe.getCause() instanceof TLException) {

			tle = (TLException) spe.getCause();

		} else {

			tle = new TLException(spe);

		}

		try {

			m_outputSequence.notify(ErrorPriority.WARNING, tle);

		} catch (TLException tle2) {

			// If notify rethrows the same exception, the original SAX exception is thrown, which
			// keeps its location details.
			if (tle2 == tle) {

				throw spe;

			} else {

				throw new SAXException(tle);

			}

		}

	}

	public void error(SAXParseException spe) throws SAXException {

		TLException tle;

		if (spe.getCause() instanceof TLException) {

			tle = (TLException) spe.getCause();

		} else {

			tle = new TLException(spe);

		}

		try {

			m_outputSequence.notify(ErrorPriority.ERROR, tle);

		} catch (TLException tle2) {

			if (tle2 == tle) {

				throw spe;

			} else {

				throw new SAXException(tle);

			}

		}

	}

	public void fatalError(SAXParseException spe) throws SAXException {

		TLException tle;

		if (spe.getCause() instanceof TLException) {

			tle = (TLException) spe.getCause();

		} else {

			tle = new TLException(spe);

		}

		try {

			m_outputSequence.notify(ErrorPriority.FATAL, tle);

		} catch (TLException tle2) {

			if (tle2 == tle) {

				throw spe;

			} else {

				throw new SAXException(tle);

			}

		}

	}

	/**
	 * This method can be used to reset this object back to a default state.
	 */
	public final void reset() {

		// m_lastNodeType, the CDATA, DOCTYPE and nested-data flags, the URI and the property
		// accessor are not reset here.
		m_depth = 0;
		m_nodeId = 0;
		m_doNotIncludeDocument = false;

		m_buffer.clear();
		m_buffer2.clear();

	}

	/**
	 * This method is used when parsing fragments. It will increase the depth
	 * (and ignore other document related events).
	 */
	public final void bumpDepth() {

		// Fragments are stored one level below an implied parent, and the document start and end
		// events are suppressed.
		m_depth++;
		m_doNotIncludeDocument = true;

	}

	/**
	 * Sets a PropertyAccessor for this object to use.
	 * 
	 * @param pa
	 *            The PropertyAccessor we will use, and may be null.
	 */
	public final void setPropertyAccessor(PropertyAccessor pa) {

		m_propertyAccessor = pa;

	}
	
	/**
	 * Sets the OutputSequence that this OutputSequenceContentHandler will use
	 * when parsing data
	 * 
	 * @param outputSequence The OutputSequence object to set
	 * 
	 */
	public void setOutputSequence(OutputSequence outputSequence) {
		
		this.m_outputSequence = outputSequence;

	}

	/**
	 * Method to set the document URI.
	 * @param uri The URI to set
	 */
	public final void setDocumentURI(CharArrayReference uri) {
		
		m_documentURI = uri;
		
	}
	
	public final void setIsModelingNestedData(boolean inModelingNestedData) {
		
		m_modelingNestedData = inModelingNestedData;
		
	}
	
	/**
	 * Helper method that checks what type of content was last parsed. If
	 * said type of content is text, CDATA, comment or white space, it is terminated.
	 * @throws SAXException This is thrown if anything goes wrong
	 */
	private void endContent() throws SAXException {

		try {

			// A store call with the terminating flag set and an empty reference closes the open
			// run. Element (1) and PI (7) runs need no closing call.
			switch (m_lastNodeType) {

				// text
				case 3 : {

					m_outputSequence.storeText(m_nodeId, CharArrayReference.NULL_REFERENCE, m_depth, true);
					break;

				}

				// CDATA
				case 4 : {

					m_outputSequence.storeCData(m_nodeId, CharArrayReference.NULL_REFERENCE, m_depth, true);
					break;

				}

				// comment
				case 8 : {

					m_outputSequence.storeComment(m_nodeId, CharArrayReference.NULL_REFERENCE, m_depth, true);
					break;

				}

				// white space
				case 19 : {

					m_outputSequence.storeWhiteSpace(m_nodeId, CharArrayReference.NULL_REFERENCE, m_depth, true);
					break;

				}

				default :
					break;

			}

		} catch (TLException tle) {

			throw new SAXException(tle);

		}

	}

	/**
	 * Returns the OutputSequence used by this OutputSequenceContentHandler object
	 * @return The OutputSequence in use
	 */
	protected final OutputSequence getOutputSequence() {
		return m_outputSequence;
	}

}
