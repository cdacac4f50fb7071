/*
 * Walks a W3C DOM node and replays it as calls on an OutputSequence. renderToOutputSequence
 * dispatches on node type to one store method per kind, and element and document handling recurse
 * back into it for children, adding one to the depth per level. Prefixed names are split at the
 * first colon, and the local name is resolved through the runtime's name table together with the
 * namespace URI, where an empty URI is passed as null. Node types without a case, such as entity
 * references, produce no output.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dom.BinaryNode;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class DOMRenderer 
{
	private final static String XMLNS_LEADING = "xmlns";

	/**
	 * isTerminal only affects documents and elements; for them, false stores the node itself but
	 * not its content.
	 */
	public static void renderToOutputSequence (QueryRuntime context, Node node, OutputSequence output, int depth, boolean isTerminal) throws TLException {
		switch (node.getNodeType ()) {
		case Node.ATTRIBUTE_NODE:
			storeAttributeNode (context, (Attr) node, output, depth);
			break;
		case Node.DOCUMENT_NODE:
			storeDocumentNode (context, (Document) node, output, depth, isTerminal);
			break;
		case Node.DOCUMENT_TYPE_NODE:
			storeDocumentTypeNode ((DocumentType) node, output);
			break;
		case Node.ELEMENT_NODE:
			storeElementNode (context, (Element) node, output, depth, isTerminal);
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			storePINode ((ProcessingInstruction) node, output, depth);
			break;
		case Node.TEXT_NODE:
			storeTextNode ((Text) node, output, depth);
			break;
		case Node.COMMENT_NODE:
			storeCommentNode ((Comment) node, output, depth);
			break;
		case Node.CDATA_SECTION_NODE:
			storeCDataNode ((CDATASection) node, output, depth);
			break;
		// Type 13 is not a standard DOM node type; nodes reporting it are cast to BinaryNode.
		case 13: // binary node
			storeBinaryNode ((BinaryNode) node, output, depth);
			break;
		}
	}

	private static void storeBinaryNode (BinaryNode binaryNode, OutputSequence output, int level) throws TLException
	{
		String strContentType = binaryNode.getContentType ();
		ByteArrayReference chunk = binaryNode.getData ();
		// A missing content type is passed on as null rather than wrapped.
		CharString contentType = strContentType != null ? new CharString (strContentType) : null;

		// The node's bytes are handed over as a single terminal chunk, using the reference's own
		// offset and length.
		output.storeBinary (0, contentType, chunk.getArray (), chunk.getOffset (), chunk.getLength (), level, true);
	}

	private static void storeElementNode (QueryRuntime context, Element element, OutputSequence output, int depth, boolean isTerminal) throws TLException {
		String nodeName = element.getNodeName ();
		// The test is colonIndex > 0 rather than >= 0, so a name beginning with a colon keeps the
		// colon in its local name and gets no prefix.
		int colonIndex = nodeName.indexOf (':');
		CharString prefix = colonIndex > 0 ? new CharString (nodeName, 0, colonIndex) : null;
		String localName = colonIndex > 0 ? nodeName.substring (colonIndex + 1) : nodeName;
		String uri = element.getNamespaceURI ();
		// An empty namespace URI becomes null, so names with no namespace are looked up the same
		// way however the DOM reports them.
		uri = uri != null && uri.length () > 0 ? uri : null;

		// The last argument flags the element as empty when it has no children; attributes are not
		// children in DOM, so an element with only attributes is still flagged empty.
		output.storeElement (0, prefix, context.getNameTable ().get (uri, localName), depth, null, !element.hasChildNodes ());

		// Without isTerminal only the start of the element is stored, and its attributes and
		// children are skipped.
		if (isTerminal)
		{
		// Attributes
			NamedNodeMap attributes = element.getAttributes ();
			int numberOfAttributes = attributes.getLength ();
	
			for (int i = 0; i < numberOfAttributes; i ++) {
				// Attributes go out before children, one level deeper than their element.
				storeAttributeNode (context, (Attr) attributes.item (i), output, depth + 1);
			}
	
		// Children
			NodeList childNodes = element.getChildNodes ();
			int numberOfChildren = childNodes.getLength ();
	
			for (int i = 0; i < numberOfChildren; i ++) {
				// Children are always rendered in full, whatever the caller asked for this
				// element.
				renderToOutputSequence (context, childNodes.item (i), output, depth + 1, true);
			}
		}
	}

	private static void storeDocumentNode (QueryRuntime context, Document document, OutputSequence output, int depth, boolean storeAll) throws TLException {
		// The doctype, if any, is stored straight after the document start and before the root
		// element.
		output.storeDocument (null);

		//	Doc type declaration

		DocumentType documentType = document.getDoctype ();

		if (documentType != null) {
			storeDocumentTypeNode (documentType, output);
		}

		// storeAll is the caller's isTerminal, and the root element goes out at the same depth as
		// the document.
		if (storeAll)
		{
			Element documentElement = document.getDocumentElement ();
			renderToOutputSequence (context, documentElement, output, depth, true);
		}
	}

	private static void storeAttributeNode (QueryRuntime context, Attr attribute, OutputSequence output, int depth) throws TLException {
		String nodeName = attribute.getNodeName ();

		// Any name starting with xmlns is treated as a namespace declaration. firstIndex skips
		// "xmlns:", so "xmlns:a" gives prefix "a", while a bare "xmlns" gives a null prefix.
		if (nodeName.startsWith (XMLNS_LEADING)) {
			int firstIndex = XMLNS_LEADING.length () + 1;

			output.storeNamespace (0, nodeName.length () > firstIndex ? new CharString (nodeName, firstIndex, nodeName.length () - firstIndex) : null, new CharString (attribute.getNodeValue ()), depth, null, true);
		}
		else {
			int colonIndex = nodeName.indexOf (':');

			CharString prefix = colonIndex > 0 ? new CharString (nodeName, 0, colonIndex) : null;

			String localName = colonIndex > 0 ? nodeName.substring (colonIndex + 1, nodeName.length ()) : nodeName;
			String uri = attribute.getNamespaceURI ();
			uri = uri != null && uri.length () > 0 ? uri : null;
			output.storeAttribute (
				0, 
				prefix, 
				context.getNameTable ().get (uri, localName), 
				new CharString (attribute.getValue ()), 
				depth, 
				null,
				null,
				true);
		}
	}

	private static void storeCDataNode (CDATASection CDATA, OutputSequence output, int depth) throws TLException
	{
		output.storeCData (0, new CharString (CDATA.getNodeValue ()), depth, true);
	}

	private static void storeCommentNode (Comment comment, OutputSequence output, int depth) throws TLException
	{
		output.storeComment (0, new CharString (comment.getNodeValue ()), depth, true);
	}

	private static void storeDocumentTypeNode (DocumentType docType, OutputSequence output) throws TLException {
		assert (docType != null) : "DOMRenderer::storeDocumentTypeNode(): docType is null.";
		assert (docType.getNodeName () != null) : "DOMRenderer::storeDocumentTypeNode(): DOCTYPE name is null.";

		//	<!DOCTYPE name

		CharString name = new CharString (docType.getName ());

		//	internalSubset

		CharString internalSubset = docType.getInternalSubset () != null ? new CharString (docType.getInternalSubset ()) : null;

		//	Public or System id

		CharString id = null;

		// Only one identifier is passed: the public id when present, otherwise the system id,
		// otherwise null.
		if (docType.getPublicId () != null) {
			id = new CharString (docType.getPublicId ());
		}
		else {
			if (docType.getSystemId () != null) {
				id = new CharString (docType.getSystemId ());
			}
		}

		//	Store

		output.storeDocTypeDeclaration (0, name, id, internalSubset, null, true);
	}

	private static void storePINode (ProcessingInstruction PI, OutputSequence output, int depth) throws TLException {
		output.storePI (0, new CharString (PI.getTarget ()), new CharString (PI.getNodeValue ()), depth, CharArrayReference.SPACE, true);
	}

	private static void storeTextNode (Text text, OutputSequence output, int depth) throws TLException {
		output.storeText (0, new CharString (text.getNodeValue ()), depth, true);
	}
}
