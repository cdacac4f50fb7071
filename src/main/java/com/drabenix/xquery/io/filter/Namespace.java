package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SimpleNode;

/**
 * A node representing an in-scope <code>Namespace</code>.
 */
public class Namespace extends Node {
  private CharArrayReference m_prefix;
  private CharArrayReference m_uri;
  private int m_depth; // The depth at which this Namespace was declared.
  private boolean m_isComplete;


  /**
   * Create a <code>Namespace</code> using the provided parameters.
   * If this <code>Namespace</code> declares the default namespace,
   * then the <i>prefix</i> parameter should be set to <code>null</code>.
   *
   * @param root The root node.
   * @param nodeId The NodeId of this namespace.
   * @param simpleNodeId The simple node id of this namespace.
   * @param counter The counter of this namespace.
   * @param prefix The prefix of this namespace.
   * @param uri The URI this namespace maps.
   * @param depth The depth at which this namespace is declared.
   */
  public Namespace(Node root, NodeId nodeId, int simpleNodeId, int counter,
    CharArrayReference prefix, CharArrayReference uri, int depth) {
    this(root, nodeId, simpleNodeId, counter, prefix, uri, depth, true);
  }


  /**
   * Create a <code>Namespace</code> using the provided parameters.
   * If this <code>Namespace</code> declares the default namespace,
   * then the <i>prefix</i> parameter should be set to <code>null</code>.
   *
   * @param root The root node.
   * @param nodeId The NodeId of this namespace.
   * @param simpleNodeId The simple node id of this namespace.
   * @param counter The counter of this namespace.
   * @param prefix The prefix of this namespace.
   * @param uri The URI this namespace maps.
   * @param depth The depth at which this namespace is declared.
   * @param isComplete The completeness of this namespace.
   */
  public Namespace(Node root, NodeId nodeId, int simpleNodeId, int counter,
    CharArrayReference prefix, CharArrayReference uri, int depth,
    boolean isComplete) {
    super(root, nodeId, simpleNodeId, counter);
    m_prefix = prefix;
    m_uri = uri;
    m_depth = depth;
    m_isComplete = isComplete;
  }


  /** @see Node#getNodeType() */
  public final int getNodeType() {
    // The node-type code for this kind of node; getNodeKind uses the same value.
    return 13;
  }


  /** @see Node#store(CachedStorageState,OutputSequence,int)  */
  public final void store(CachedStorageState state, OutputSequence sequence,
    int baseDepth) throws TLException {
    identify(state, sequence);
    // Stored relative to the caller's base depth and always marked complete, whatever m_isComplete
    // holds.
    sequence.storeNamespace(
      m_counter, m_prefix, m_uri, baseDepth + m_depth, null, true);
  }


  /** @see Node#attach(TypedValue) */
  public TypedValue attach(TypedValue o) throws TLException {
    assert o != null : "Namespace::attach(): typedValue is null.";

    // A type ID of 46 is handled as an XSQName. The prefix becomes its local part, or it is
    // emptied for the default namespace, and the URI becomes its namespace. Any other type
    // receives just the URI.
    if (o.getTypeId() == 46) {
      XSQName qname = (XSQName)o;
      if (m_prefix != null) {
        qname.attach(m_prefix);
      }
      else {
        qname.makeEmpty();
      }

      qname.setNamespaceURI(m_uri);
    }
    else {
      o.attach(m_uri);
    }

    return o;
  }

  /** @see Node#getName(XSQName) */
  public void getName(XSQName xsQName) throws TLException {
    assert xsQName != null : "Namespace::getName(): xsQName is null.";

    // A default-namespace declaration (null prefix) has an empty name. Otherwise the prefix
    // becomes the local name, with no prefix or URI.
    if (m_prefix == null) {
      xsQName.makeEmpty();
    }
    else {
      xsQName.attach(m_prefix);
      xsQName.setPrefix(null);
      xsQName.setNamespaceURI((CharArrayReference)null);
    }
  }


  /** @see Node#getNodeKind(XSString) */
  public void getNodeKind(XSString xsString) {
    assert xsString != null : "Namespace::getNodeKind(): xsString is null.";
    NodeKind.attach(13, xsString);
  }


  /** @see Node#doRelease() */
  public void doRelease() {
    assert m_uri != null : "Namespace::release(): m_value is null.";

    super.doRelease();

    // The prefix is null for the default namespace, so it is released only when present; the URI
    // is always required.
    if (m_prefix != null) {
      m_prefix.release();
      m_prefix = null;
    }

    m_uri.release();
    m_uri = null;
  }


  /** @see Node#isComplete() */
  public final boolean isComplete() {
    return m_isComplete;
  }


  /** @see Node#getDepth() */
  public final int getDepth() {
    return m_depth;
  }


  /** @see Node#getItemType(int) */
  public final ItemType getItemType(int nodeTypeFlags) {
    return SimpleNode.NAMESPACE;
  }


  /** @see Node#getAtomizedType() */
  public final SchemaComponent getAtomizedType() {
    return null;
  }


  /** @see Node#setIsComplete(boolean) */
  public final void setIsComplete(boolean isComplete) {
    throw new UnsupportedOperationException("Namespace::setIsComplete()");
  }


  /** @see Node#setName(QName) */
  public final void setName(QName qname) {
    throw new UnsupportedOperationException("Namespace::setName()");
  }


  /** @see Node#setValue(TypedValue) */
  public final void setValue(TypedValue typedValue) {
    throw new UnsupportedOperationException("Namespace::setValue");
  }


  /** @see Node#serialize(UnsyncStringBuffer,boolean) */
  public void serialize(UnsyncStringBuffer buffer, boolean excludeAttributes) {
    // A closing "/>" or ">" already written for the owning element is removed, so this declaration
    // can go inside the start tag, and then put back afterwards.
    String suffix = "";

    if (Strings.endsWith(buffer,  "/>")) {
      suffix = "/>";
    }
    else if (Strings.endsWith(buffer,  ">")) {
      suffix = ">";
    }

    buffer.deleteLast(suffix.length());

    if (!excludeAttributes) {
      buffer.append(" xmlns");

      if (m_prefix != null) {
        buffer.append(':');
        buffer.append(m_prefix);
      }
      buffer.append("=\"");
    }
    XMLEncoder.encodeDoubleQuote(buffer, getValue());
    // The closing quote is written only when complete, so an incomplete value can be continued
    // later.
    if (isComplete()) {
      buffer.append('"');
    }
    buffer.append(suffix);
  }


  /** @see Object#equals(Object) */
  public boolean equals(Object o) {
    boolean result = false;

    if (o instanceof Namespace) {
      Namespace rhs = (Namespace)o;

      // Depth is always compared. The URIs are compared only when both prefixes are non-null, so
      // any two default-namespace declarations at the same depth are equal regardless of URI.
      result = (m_depth == rhs.m_depth) &&
        ((m_prefix == null) ? (rhs.m_prefix == null) :
          ((rhs.m_prefix != null) && m_prefix.equals(rhs.m_prefix) &&
          m_uri.equals(rhs.m_uri)));
    }
    return result;
  }


  /** @see Object#toString() */
  public String toString() {
    return ((m_prefix != null ? m_prefix.toString() : "xmlns") + " = " +
      m_uri);
  }


  /**
   * Store this <code>Namespace</code> in the given
   * <code>OutputSequence</code> at the specified depth.
   *
   * @param sequence The <code>OutputSequence</code> where this
   *   <code>Namespace</code> shall be stored.
   * @param depth The depth to use.
   * @throws TLException If an error occurs storing this <code>Namespace</code>.
   */
  public final void storeAtDepth(OutputSequence sequence, int depth)
    throws TLException {
    // Unlike store(), the given depth is used as is, with no base offset.
    sequence.storeNamespace(m_counter, m_prefix, m_uri, depth, null, true);
  }
}
