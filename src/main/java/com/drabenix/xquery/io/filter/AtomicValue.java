/*
 * Wraps one atomic typed value as a filter node with no root, zero extent and depth 0, so it can
 * sit in a node sequence next to element content. The node owns the wrapped TypedValue, and
 * setValue and doRelease release it. store picks the output form from the depth it is given.
 * getItemType and getAtomizedType derive their types from the value's own type information, and
 * equals compares type id and value.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.AtomicList;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.Type;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.UserAtomicType;

public class AtomicValue
extends Node {

  /**
   * The wrapped value; attach, getValue and serialize hand out this object itself rather than a
   * copy.
   */
  private TypedValue m_typedValue;

  public AtomicValue(
      NodeId  id,
      int     simpleNodeId,
      int     counter,
      TypedValue typedValue) {

    super(null /*root*/, id, simpleNodeId, counter);
    m_typedValue = typedValue;
    // An atomic value covers no following nodes, so its extent is zero.
    m_extent     = 0;
  }

  public boolean hasListType() {
    return m_typedValue.isListType();
  }

  public AtomicList getAtomicList() {
    assert hasListType() : "This should only be called on known lists.";
    return (AtomicList)m_typedValue;
  }

  public final int getNodeType() {
    return 16;
  }

  public final void store(
      CachedStorageState state,
      OutputSequence outputSequence,
      int depth)
      throws TLException {

    assert outputSequence != null
        : "AtomicValue::store(): outputSequence is null.";

    assert depth >= 0 : "AtomicValue::store(): depth is negative.";

    // When nested inside other output (depth above zero), the value is written as a text item at
    // that depth after identify. At the top level, the canonical form of the value is stored as a
    // typed item instead.
    if (depth > 0) {
      identify(state, outputSequence);
      outputSequence.storeText(m_counter, m_typedValue, depth, true);
    }
    else {
      outputSequence.storeTypedValue(m_typedValue.canonicalize());
    }
  }

  public final TypedValue attach(TypedValue typedValue) {
    // The argument is ignored; callers get this node's own value object, not the one they passed.
    return m_typedValue;
  }

  public CharArrayReference getValue() {
    return m_typedValue;
  }

  public final void getName(
      XSQName xsQName) {

    assert xsQName != null : "AtomicValue::getName(): xsQName is null.";

    // An atomic value has no name, so the caller's name holder is emptied.
    xsQName.makeEmpty();
  }

  public final void getNodeKind(XSString typedValue) {
    throw new UnsupportedOperationException("AtomicValue::getNodeKind()");
  }

  public final void doRelease() {
    super.doRelease();
    m_typedValue.release();
  }

  public final boolean isComplete() {
    return true;
  }

  public final void setIsComplete(boolean isComplete) {
    throw new UnsupportedOperationException("AtomicValue::setIsComplete()");
  }

  public final void setName(QName name) {
    throw new UnsupportedOperationException("AtomicValue::setName()");
  }

  public final void setValue(TypedValue typedValue) {
    // The old value is released first because the node owns it. The new value is taken over
    // without a copy.
    if (m_typedValue != null) {
      m_typedValue.release();
    }
    m_typedValue = typedValue;
  }

  public final int getDepth() {
    return 0;
  }

  public final ItemType getItemType(
      int axis) {

    // A schema type on the value means a user-defined atomic type; without one, the item type is
    // looked up from the built-in type id.
    Type type = m_typedValue.getType();
    if (type != null) {
      return new UserAtomicType((SchemaComponent)type);
    }
    return BaseAtomicType.getBaseAtomicType(m_typedValue.getTypeId());
  }

  public boolean isAtomizationRoot() {
    return true;
  }

  public boolean isAtomizable() {
    return true;
  }

  public final SchemaComponent getAtomizedType() {
    return (BasicTypes.getInstance()).getBasicType(m_typedValue.getTypeId());
  }

  @Override
  public String toString() {
    return "atomic value " + m_typedValue;
  }

  public boolean equals(Object obj) {
    boolean result = false;
    if (obj instanceof AtomicValue) {
      AtomicValue atm = (AtomicValue) obj;
      TypedValue val = atm.m_typedValue;
      // Values of different types are never equal, even if they compare as equal
      try {
        result = val.getTypeId() == m_typedValue.getTypeId() &&
            val.compare(m_typedValue)==0;
      }
      catch(TLException e) {
        // A failed comparison counts as inequality and is not passed on.
        result = false;
      }
    }
    return result;
  }

  @Override
  public void serialize(UnsyncStringBuffer buffer, boolean serializingRoot) {
    buffer.append(getValue());
  }
}
