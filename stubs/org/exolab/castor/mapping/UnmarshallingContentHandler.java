// Stand-in for a Castor class that no Castor release holds: forwards SAX events to an UnmarshalHandler.
package org.exolab.castor.mapping;

import org.exolab.castor.xml.UnmarshalHandler;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Forwards the SAX events of a marshaller to an {@link UnmarshalHandler}, so an object can be
 * copied by marshalling it straight into an unmarshaller.
 */
public class UnmarshallingContentHandler implements ContentHandler {

	private final UnmarshalHandler m_handler;

	public UnmarshallingContentHandler(UnmarshalHandler handler) {
		assert handler != null : "UnmarshallingContentHandler(): handler is null.";
		m_handler = handler;
	}

	public void setDocumentLocator(Locator locator) {
		m_handler.setDocumentLocator(locator);
	}

	public void startDocument() throws SAXException {
		m_handler.startDocument();
	}

	public void endDocument() throws SAXException {
		m_handler.endDocument();
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		m_handler.startPrefixMapping(prefix, uri);
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		m_handler.endPrefixMapping(prefix);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		m_handler.startElement(uri, localName, qName, atts);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		m_handler.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		m_handler.characters(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		m_handler.ignorableWhitespace(ch, start, length);
	}

	public void processingInstruction(String target, String data) throws SAXException {
		m_handler.processingInstruction(target, data);
	}

	public void skippedEntity(String name) throws SAXException {
		m_handler.skippedEntity(name);
	}
}
