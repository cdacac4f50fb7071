package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xquery.io.verify.OutputSequenceFilter;

/**
 * This class filters events: the document, XML declaration,
 * document type declaration and end of document events are
 * dropped instead of being passed to the target sequence.
 */
public class StripDocumentSequence extends OutputSequenceFilter {

	/*-------------
	| Constructor |
	-------------*/
	public StripDocumentSequence(OutputSequence target) {
		// All events other than the ones overridden below pass through the filter to the target
		// unchanged.
		super(target);
	}
	
	/**
	 * Both storeDocument overloads must be empty; dropping only one would let a document event
	 * through by the other path.
	 */
	public void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor) throws TLException {
	    // we don't want to store the "document"
	}

    public void storeDocument(CharArrayReference baseURI) throws TLException {
	    // we don't want to store the "document"
	}

	public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone, CharArrayReference markup) throws TLException {
	    // we don't store the xml declaration
	}

	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId, CharArrayReference systemId, DocTypeMarkup markup, boolean complete) throws TLException {
	    // we don't want to store the document type event
	}

	/**
	 * Dropping the end of document keeps the target open, so several stripped documents can be
	 * written into one enclosing output.
	 */
	public void endDocument() throws TLException {
	    // we don't want to complete the document when finished
	}
	
}
