package com.drabenix.xquery.dom;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * An immutable DOM attribute node.
 */
public class AttributeNode implements Attr
{
	/**
	 * Empty, not null, when there is no prefix.
	 */
	private final String m_prefix;
	/**
	 * The prefix and local name joined by ':' when a prefix exists, otherwise just the local name.
	 */
	private final String m_qName;
	private final String m_localName;
	/**
	 * Empty, not null, when the name has no namespace URI.
	 */
	private final String m_namespace;
	private final String m_value;

   /**
	 * Constructs an AttributeNode, copying the character data into strings.
	 * @param prefix the prefix, or null for none.
	 * @param name the attribute name.
	 * @param value the attribute value.
	 */
	AttributeNode(
		CharArrayReference prefix,
		QName name,
		CharArrayReference value)
	{
		assert null != name : "AttributeNode(): name is null.";
		assert null != value : "AttributeNode(): value is null.";

		// A null prefix becomes "", so getPrefix() never returns null.
		m_prefix = null != prefix ? prefix.toString() : "";
		// With prefix "p" and local name "id", the qualified name is "p:id".
		m_qName = null != prefix ?
			buildName(prefix, name.getLocalName()) :
			name.getLocalName().toString();
		m_localName = name.getLocalName().toString();
		// A missing namespace URI is stored as "".
		m_namespace = null != name.getNamespaceURI() ?
			name.getNamespaceURI().toString() :
			"";
		m_value = value.toString();
	}

  /**
	 * Constructs an AttributeNode.
	 * @param prefix the prefix, empty for none.
	 * @param namespace the namespace URI.
	 * @param localName the local name.
	 * @param value the attribute value.
	 */
	public AttributeNode(
		String prefix,
		String namespace,
		String localName,
		String value)
	{
		assert null != prefix : "AttributeNode(): prefix is null.";
		assert null != namespace : "AttributeNode(): namespace is null.";
		assert null != localName : "AttributeNode(): localName is null.";
		assert null != value : "AttributeNode(): value is null.";

		m_prefix = prefix;
		m_namespace = namespace;
		m_localName = localName;
		m_value = value;
		// Only a non-empty prefix is joined, which meets the String buildName() assert; prefix "x"
		// with local name "a" gives "x:a".
		m_qName = prefix.length() > 0 ? buildName(prefix, localName) : m_localName;
	}

  /**
	 * Constructs an AttributeNode with an already built qualified name.
	 * @param prefix the prefix.
	 * @param namespace the namespace URI.
	 * @param localName the local name.
	 * @param qName the qualified name.
	 * @param value the attribute value.
	 */
	private AttributeNode(
		String prefix,
		String namespace,
		String localName,
		String qName,
		String value)
	{
		// Used by cloneNode() to carry over the qualified name that was already built, without
		// joining it again.
		assert null != prefix : "AttributeNode(): prefix is null.";
		assert null != namespace : "AttributeNode(): namespace is null.";
		assert null != localName : "AttributeNode(): localName is null.";
		assert null != qName : "AttributeNode(): qName is null.";
		assert null != value : "AttributeNode(): value is null.";

		m_prefix = prefix;
		m_namespace = namespace;
		m_localName = localName;
		m_qName = qName;
		m_value = value;
	}

	public final String getName()
	{
		return m_qName;
	}

	public final boolean getSpecified()
	{
		return true;
	}

	public final String getValue()
	{
		return m_value;
	}

	public final void setValue(String value) throws DOMException
	{
		// Delegates to setNodeValue(), so setting the value always throws.
		setNodeValue(value);
	}

	public Element getOwnerElement()
	{
		// No owner element is recorded, so this is always null.
		return null;
	}

	public TypeInfo getSchemaTypeInfo()
	{
		return null;
	}

	public boolean isId()
	{
		return false;
	}

   /**
    * @see Node#getNodeName()
    */
	public String getNodeName()
	{
		// The node name is the qualified name, the same value getName() returns.
		return m_qName;
	}

   /**
    * @see Node#getNodeValue()
    */
	public final String getNodeValue()
	{
		return m_value;
	}

   /**
    * @see Node#setNodeValue(java.lang.String)
    */
	public final void setNodeValue(String nodeValue) throws DOMException
	{
		throw new DOMException(DOMException.INVALID_ACCESS_ERR, "immutable");
	}

   /**
    * @see Node#getNodeType()
    */
	public final short getNodeType()
	{
      /**
       * Class-specific value is 2... will return that each construct
       * of this class.
       */
		return 2;
	}

   /**
    * @see Node#getParentNode()
    */
	public final Node getParentNode()
	{
		return null;
	}

   /**
    * @see Node#getChildNodes()
    */
	public final NodeList getChildNodes()
	{
		return null;
	}

   /**
    * @see Node#getFirstChild()
    */
	public final Node getFirstChild()
	{
		return null;
	}

   /**
    * @see Node#getLastChild()
    */
	public final Node getLastChild()
	{
		return null;
	}

   /**
    * @see Node#getPreviousSibling()
    */
	public final Node getPreviousSibling()
	{
		return null;
	}

  /**
	 * @see Node#getNextSibling()
	 */
	public final Node getNextSibling()
	{
		return null;
	}

  /**
	 * @see Node#getAttributes()
	 */
	public final NamedNodeMap getAttributes()
	{
		return null;
	}

  /**
	 * @see Node#getOwnerDocument()
	 */
	public final Document getOwnerDocument()
	{
		return null;
	}

   /**
    * @see Node#insertBefore(Node, Node)
    */
	public final Node insertBefore(Node newChild, Node refChild) throws DOMException
	{
		throw new DOMException(DOMException.INVALID_MODIFICATION_ERR, "binary cannot have child content.");
	}

   /**
    * @see Node#replaceChild(Node, Node)
    */
	public final Node replaceChild(Node newChild, Node oldChild) throws DOMException
	{
		throw new DOMException(DOMException.INVALID_MODIFICATION_ERR, "binary cannot have child content.");
	}

   /**
    * @see Node#removeChild(Node)
    */
	public final Node removeChild(Node oldChild) throws DOMException
	{
		throw new DOMException(DOMException.INVALID_MODIFICATION_ERR, "binary cannot have child content.");
	}

   /**
    * @see Node#appendChild(Node)
    */
	public final Node appendChild(Node newChild) throws DOMException
	{
		throw new DOMException(DOMException.INVALID_MODIFICATION_ERR, "binary cannot have child content.");
	}

   /**
    * @see Node#hasChildNodes()
    */
	public final boolean hasChildNodes()
	{
		return false;
	}

  /**
	 * @see Node#cloneNode(boolean)
	 */
	public final Node cloneNode(boolean deep)
	{
      /**
       * A shallow clone returns this immutable node itself.
       */
      if (deep == false)
      {
         // A shallow clone can return this same instance because none of its state can change.
         return this;
      }

		// A deep clone reuses the stored qualified name through the private constructor.
		return new AttributeNode(m_prefix, m_namespace, m_localName, m_qName, m_value);			
	}

  /**
	 * @see Node#normalize()
	 */
	public final void normalize()
	{		
	}

   /**
    * @see Node#isSupported(java.lang.String, java.lang.String)
    */
	public final boolean isSupported(String feature, String version)
	{
		return false;		
	}

  /**
	 * @see Node#getNamespaceURI()
	 */
	public final String getNamespaceURI()
	{
		// Never null; "" when there is no namespace.
		return m_namespace;		
	}

   /**
    * @see Node#getPrefix()
    */
	public final String getPrefix()
	{
		// Never null; "" when there is no prefix.
		return m_prefix;		
	}

  /**
	 * @see Node#setPrefix(java.lang.String)
	 */
	public final void setPrefix(String prefix) throws DOMException
	{
		// The prefix is fixed at construction.
		throw new DOMException(DOMException.INVALID_MODIFICATION_ERR, "binary cannot have a prefix.");
	}

   /**
    * @see Node#getLocalName()
    */
	public final String getLocalName()
	{
		return m_localName;		
	}

  /**
	 * @see Node#hasAttributes()
	 */
	public final boolean hasAttributes()
	{
		return false;
	}

	public String getBaseURI()
	{
		return null;
	}

	public short compareDocumentPosition(Node other) throws DOMException
	{
		return 0;
	}

	public String getTextContent() throws DOMException
	{
		return null;
	}

	public void setTextContent(String textContent) throws DOMException
	{
	}

	public boolean isSameNode(Node other)
	{
		return false;
	}

	public String lookupPrefix(String namespaceURI)
	{
		return null;
	}

	public boolean isDefaultNamespace(String namespaceURI)
	{
		return false;
	}

	public String lookupNamespaceURI(String prefix)
	{
		return null;
	}

	public boolean isEqualNode(Node arg)
	{
		return false;
	}

	public Object getFeature(String feature, String version)
	{
		return null;
	}

	public Object setUserData(String key, Object data, UserDataHandler handler)
	{
		return null;
	}

	public Object getUserData(String key)
	{
		return null;
	}

   /**
	 * Joins a prefix and localName into a qualified name, separated by ':'.
	 * @param prefix the prefix to join.
	 * @param localName the localName to join.
	 * @return a string that contains the joined prefix and localName.
	 */
	public final String buildName(
		CharArrayReference prefix,
		CharArrayReference localName)
	{
		assert null != prefix : "AttributeNode::buildName(): prefix is null.";
		assert null != localName : "AttributeNode::buildName(): localName is null.";
		
		// Capacity is the two lengths plus one for ':'; "ns" and "id" give 5 characters, "ns:id".
		StringBuffer qName = new StringBuffer(prefix.length() + localName.length() + 1);

		// Appends only the referenced slice of each array, starting at its offset and running for
		// its length.
		qName.append(prefix.getArray(), prefix.getOffset(), prefix.getLength());
		qName.append(':');
		qName.append(localName.getArray(), localName.getOffset(), localName.getLength());

		return qName.toString();
	}

   /**
	 * Joins a prefix and localName into a qualified name, separated by ':'.
	 * @param prefix the prefix to join; must be non-empty.
	 * @param localName the localName to join.
	 * @return a string that contains the joined prefix and localName.
	 */
	public final String buildName(
		String prefix,
		String localName)
	{
		// This form requires a non-empty prefix; the public constructor checks the length before
		// calling it.
		assert null != prefix && prefix.length() > 0 : "AttributeNode::buildName(): prefix is null.";
		assert null != localName : "AttributeNode::buildName(): localName is null.";
		
		// Capacity is the two lengths plus one for the separator, as in the CharArrayReference
		// form.
		StringBuffer qName = new StringBuffer(prefix.length() + localName.length() + 1);

		qName.append(prefix);
		qName.append(':');
		qName.append(localName);

		return qName.toString();
	}

}
