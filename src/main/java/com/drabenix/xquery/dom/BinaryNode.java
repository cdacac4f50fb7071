/*
 * Represents binary content as a leaf DOM node whose node type is the custom BINARY code, whose
 * node name and local name are the content type, and whose payload is a ByteArrayReference.
 * DOMConverter builds these nodes from buffered bytes, either as top-level results or appended
 * under the current element. Asking for a string value or trying to add child content throws a
 * DOMException. Sibling and owner-document lookups go through the parent supplied at construction,
 * which stays fixed for the node's lifetime.
 */
package com.drabenix.xquery.dom;

import com.drabenix.util.ByteArrayReference;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Provides a representation of a binary "node" for the DOM.
 */
public class BinaryNode
	implements org.w3c.dom.Node
{
	/**
	 * DOM defines node types 1 through 12, so 13 lies outside them and code switching on
	 * getNodeType must handle this value separately.
	 */
	public static final int BINARY = 13;

	/**
	 * Constructor.
	 */
	public BinaryNode(String contentType, ByteArrayReference value)
	{
		// With no parent, the node has no siblings and getOwnerDocument returns null; DOMConverter
		// uses this form for binary items at depth zero.
		this(null, contentType, value);
	}

	/**
	 * Constructor.
	 */
	public BinaryNode(Node parent, String contentType, ByteArrayReference value)
	{
		// The check runs only when assertions are enabled, and a deep clone later calls copy on
		// this reference.
		assert value != null : "BinaryNode(): data is null.";
		m_contentType = contentType;
		m_data = value;
		m_parent = parent;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getNodeName()
	{
		// The content type may be null, since DOMConverter passes null when no subtype is given.
		return m_contentType;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getNodeValue()
	{
		// DOMConverter.getAtomicValue calls getNodeValue, so handing it a BinaryNode raises this
		// exception.
		throw new DOMException(
			DOMException.INVALID_ACCESS_ERR,
			"binary nodes do not have string values");
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setNodeValue(String data)
		throws DOMException
	{
		throw new DOMException(
			DOMException.INVALID_ACCESS_ERR,
			"binary nodes do not have string values");
	}

	/**
	 * {@inheritDoc}
	 */
	public final short getNodeType()
	{
		return BINARY;
	}

	/**
	 * {@inheritDoc}
	 */
	public final Node getParentNode()
	{
		return m_parent;
	}

	/**
	 * {@inheritDoc}
	 */
	public final NodeList getChildNodes()
	{
		// Returns null rather than an empty list, so callers walking children must check for null.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final Node getFirstChild()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final Node getLastChild()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final Node getPreviousSibling()
	{
		// Walks the parent's first-child chain; for children A, this, C the loop stops at this
		// with previous A, so A is returned, and a first child gets null.
		Node result = null;
		if (m_parent != null)
		{
			Node previous = null;
			Node current = m_parent.getFirstChild();
			while (current != this && current != null)
			{
				previous = current;
				current = current.getNextSibling();
			}
			// The node was not found among the parent's children, for example after a deep clone,
			// so null is returned.
			if (current != null)
			{
				result = previous;
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public final Node getNextSibling()
	{
		// This scans the parent's child list by index, so it does not depend on the other
		// children answering their own sibling lookups.
		Node result = null;
		if (m_parent != null)
		{
			NodeList children = m_parent.getChildNodes();
			// A parent that returns no child list is treated as having zero children.
			int count = (children != null) ? children.getLength() : 0;
			for (int i = 0; i < count; i++)
			{
				if (children.item(i) == this)
				{
					// The last child has no next sibling and gets null.
					if (i + 1 < count)
					{
						result = children.item(i + 1);
					}
					break;
				}
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public final NamedNodeMap getAttributes()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final Document getOwnerDocument()
	{
		// A top-level node has no document; otherwise the parent's document is reported.
		return (m_parent != null) ? m_parent.getOwnerDocument() : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final Node insertBefore(Node newChild, Node refChild)
		throws DOMException
	{
		throw new DOMException(DOMException.INVALID_MODIFICATION_ERR,
			"binary cannot have child content.");
	}

	/**
	 * {@inheritDoc}
	 */
	public final Node replaceChild(Node newChild, Node oldChild)
		throws DOMException
	{
		throw new DOMException(DOMException.INVALID_MODIFICATION_ERR,
			"binary cannot have child content.");
	}

	/**
	 * {@inheritDoc}
	 */
	public final Node removeChild(Node oldChild)
		throws DOMException
	{
		throw new DOMException(DOMException.INVALID_MODIFICATION_ERR,
			"binary cannot have child content.");
	}

	/**
	 * {@inheritDoc}
	 */
	public final Node appendChild(Node newChild)
		throws DOMException
	{
		throw new DOMException(DOMException.INVALID_MODIFICATION_ERR,
			"binary cannot have child content.");
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean hasChildNodes()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public final Node cloneNode(boolean deep)
	{
		// A deep clone copies the data and keeps the same parent reference without being added to
		// that parent's children; a shallow clone returns this node itself.
		return (deep)
			? new BinaryNode(m_parent, m_contentType, m_data.copy(deep))
			: this;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void normalize()
	{
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isSupported(String feature, String version)
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getNamespaceURI()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getPrefix()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setPrefix(String prefix)
		throws DOMException
	{
		throw new DOMException(DOMException.INVALID_MODIFICATION_ERR,
			"binary cannot have a prefix.");
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getLocalName()
	{
		return m_contentType;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean hasAttributes()
	{
		return false;
	}

	/**
	 * These later-level DOM methods return fixed defaults and setTextContent ignores its argument.
	 */
	public String getBaseURI() {
		return null;
	}

	public short compareDocumentPosition(Node other) throws DOMException {
		return 0;
	}

	public String getTextContent() throws DOMException {
		return null;
	}

	public void setTextContent(String textContent) throws DOMException {
	}

	public boolean isSameNode(Node other) {
		return false;
	}

	public String lookupPrefix(String namespaceURI) {
		return null;
	}

	public boolean isDefaultNamespace(String namespaceURI) {
		return false;
	}

	public String lookupNamespaceURI(String prefix) {
		return null;
	}

	public boolean isEqualNode(Node arg) {
		return false;
	}

	public Object getFeature(String feature, String version) {
		return null;
	}

	public Object setUserData(String key, Object data, UserDataHandler handler) {
		return null;
	}

	public Object getUserData(String key) {
		return null;
	}

	/*
	 * the following methods are nonstandard extensions
	 */

	public final String getContentType()
	{
		return m_contentType;
	}

	/**
	 * Returns the stored reference itself, so changes made through it are seen by this node.
	 */
	public final ByteArrayReference getData()
	{
		return m_data;
	}

	/**
	 * the parent node
	 */
	private final Node m_parent;

	/**
	 * the content type of the binary value
	 */
	private String m_contentType;

	/**
	 * the binary value
	 */
	private ByteArrayReference m_data;
}
