package com.drabenix.xquery.dom;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * An immutable DOM node holding an atomic value and its type name.
 */
public final class AtomicValue implements Node
{
	/**
	 * Null when built from an empty typed value; getNodeValue() then returns null.
	 */
	private final String m_value;
	/**
	 * A type name from DataTypes.NAMES, or the string given to the public constructor.
	 */
	private final String m_type;

   /**
	 * Constructs an AtomicValue from a typed value.
	 * @param typedValue the typed value; an empty value gives a null node value.
	 */
	AtomicValue(TypedValue typedValue)
	{
		assert null != typedValue : "AtomicValue(): typedValue is null.";
		m_value = typedValue.isEmpty() ?
			null :
			typedValue.toString();

		// The type id indexes DataTypes.NAMES, so an id outside that array throws
		// ArrayIndexOutOfBoundsException.
		m_type = DataTypes.NAMES[typedValue.getTypeId()].toString();
	}

  /**
	 * Constructs an AtomicValue with a text and type string.
	 * @param value the text value.
	 * @param type the type name.
	 */
	public AtomicValue(String value, String type)
	{
		// Both strings are stored as given, with no checks.
		m_value = value;
		m_type = type;
	}

   /**
    * @see Node#getNodeName()
    */
	public String getNodeName()
	{
		return null;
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
		// The value is fixed at construction; all fields are final.
		throw new DOMException(DOMException.INVALID_ACCESS_ERR, "immutable");
	}

   /**
    * @see Node#getNodeType()
    */
	public final short getNodeType()
	{
      /**
       * Class-specific value is 16... will return that each construct
       * of this class.
       */
		return 16;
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

		// A deep clone is a new instance holding the same value and type strings.
		return new AtomicValue(m_value, m_type);			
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
		return null;		
	}

   /**
    * @see Node#getPrefix()
    */
	public final String getPrefix()
	{
		return null;		
	}

  /**
	 * @see Node#setPrefix(java.lang.String)
	 */
	public final void setPrefix(String prefix) throws DOMException
	{
		throw new DOMException(DOMException.INVALID_MODIFICATION_ERR, "binary cannot have a prefix.");
	}

   /**
    * @see Node#getLocalName()
    */
	public final String getLocalName()
	{
		return null;		
	}

  /**
	 * @see Node#hasAttributes()
	 */
	public final boolean hasAttributes()
	{
		return false;
	}

	/**
	 * The DOM Level 3 methods below return fixed defaults and keep no state.
	 */
	public String getBaseURI()
	{
		return null;
	}

	public short compareDocumentPosition(Node other) throws DOMException
	{
		// A result of 0 sets none of the document position flags.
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
	 * Accessor for the type.
	 * @return the type name of the value.
	 */
	public final String getType()
	{
		return m_type;
	}

}
