/*
 * Holds a binary content node: a private copy of its bytes, an optional content type, a depth
 * relative to its parent and a completeness flag. store passes these fields to an OutputSequence.
 * The naming and typing methods return empty or fixed results, while attach, setValue, setName and
 * setIsComplete throw UnsupportedOperationException. equals compares content type, length and
 * depth, then the bytes one by one.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.ItemType;

public class Binary
extends Node {

  private byte[]            m_bytes;
  private int               m_offset;
  private int               m_length;
  private CharArrayReference    m_contentType;
  private int               m_depth;
  private boolean           m_isComplete;

  public Binary(
    final Node                parent,
    final NodeId              id,
    final int                 simpleNodeId,
    final int                 counter,
    final byte[]              bytes,
    final int                 offset,
    final int                 length,
    final CharArrayReference  contentType,
    final int                 depth,
    final boolean             isComplete) {

    super(parent, id, simpleNodeId, counter);

    // Only the requested slice is copied, so the caller may reuse its array and the stored offset
    // starts at zero. For example, offset 10 and length 4 copy bytes 10 to 13 into a four-byte
    // array.
    m_bytes          = new byte[length];
    System.arraycopy(bytes, offset, m_bytes, 0, length);
    m_offset         = 0;
    m_length         = length;
    m_contentType    = contentType;
    m_depth          = depth;
    m_isComplete     = isComplete;
  }

  public final int getNodeType() {
    return 18;
  }

  public final void store(
    final CachedStorageState  state,
    final OutputSequence      outputSequence,
    final int                 depth)
    throws TLException {

    identify(state, outputSequence);
    // The stored depth adds the caller's depth to this node's own depth.
    outputSequence.storeBinary(m_counter,
                               m_contentType,
                               m_bytes,
                               m_offset,
                               m_length,
                               m_depth + depth,
                               m_isComplete);
  }

  public TypedValue attach(
    final TypedValue  typedValue)
    throws TLException {

    throw new UnsupportedOperationException("Binary::attach");
  }

  public void getName(
    final XSQName xsQName)
    throws TLException {

    assert xsQName != null : "Binary::getName(): xsQName is null.";

    // Binary nodes have no name, so the caller's name holder is emptied.
    xsQName.makeEmpty();
  }

  private static final CharArrayReference BINARY_NODE_KIND = new CharString("binary");

  public void getNodeKind(
    final XSString xsString) {

    assert xsString != null : "Binary::getNodeKind(): xsString is null.";

    xsString.attach(BINARY_NODE_KIND);
  }

  public void doRelease() {
    super.doRelease();
    if (m_contentType != null) {
      m_contentType.release();
      m_contentType = null;
    }
    // The byte array reference is dropped once the node is released.
    m_bytes = null;
  }

  public final boolean isComplete() {
    return m_isComplete;
  }

  public final void setIsComplete(boolean isComplete) {
    throw new UnsupportedOperationException("Binary::setIsComplete()");
  }

  public final void setName(QName name) {
    throw new UnsupportedOperationException("Binary::setName()");
  }

  public final void setValue(
    final TypedValue value) {
    throw new UnsupportedOperationException("Binary::setValue");
  }

  public final int getDepth() {
    return m_depth;
  }

  public final ItemType getItemType(
    int    axis) {

    // With a content type, the item type carries it; without one, the shared generic binary type
    // is used.
    if (m_contentType != null) {
      return new com.drabenix.xquery.compile.types.Binary(m_contentType);
    }
    return com.drabenix.xquery.compile.types.Binary.BINARY;
  }

  public boolean isAtomizationRoot() {
    // Binary nodes are neither atomization roots nor atomizable, and they have no atomized type.
    return false;
  }

  public boolean isAtomizable() {
    return false;
  }

  public final SchemaComponent getAtomizedType() {
    return null;
  }

  @Override
  public void serialize(UnsyncStringBuffer sb, boolean serializingRoot) {
    // Only a placeholder marker is written, and nothing at all when this node is the root being
    // serialized.
    if (!serializingRoot) {
      sb.append("<![BINARY[ ... ]]>");
    }
  }
  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    if (obj instanceof Binary) {
      Binary bin = (Binary) obj;
      // Content types must both be absent or be equal, and length and depth must match, before the
      // bytes are compared.
      if (m_contentType != null) {
        result = bin.m_contentType != null &&
            m_contentType.equals(bin.m_contentType) && m_length == bin.m_length
            && m_depth == bin.m_depth;
      }
      else {
        result = bin.m_contentType == null && m_length == bin.m_length
                        && m_depth == bin.m_depth;
      }
      if (result) {
        // Both arrays are walked in step from their offsets and stop at the first differing byte.
        int offs1 = m_offset, offs2 = bin.m_offset;
        while (offs1 < m_length) {
          if (m_bytes[offs1] != bin.m_bytes[offs2]) {
            result = false;
            break;
          }
          offs1++;
          offs2++;
        }
      }
    }
    return result;
  }

}
