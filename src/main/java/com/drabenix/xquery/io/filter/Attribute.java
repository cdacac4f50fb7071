/*
 * Holds one attribute of a buffered node stream: its prefix, name, character value, depth relative
 * to its parent and optional schema type. A value arrives either as plain characters or as a
 * qualified typed value, and m_isQualified records which so that store and attach can pass the
 * typed form on. A value delivered in pieces is joined by mergeAsNew or mergeInPlace, which grow
 * an accumulation buffer and track it with m_isMerged. store writes the attribute to an
 * OutputSequence, and serialize writes its markup into a string buffer.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.AbstractQualifiedType;
import com.drabenix.xml.types.AtomicList;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.UserAtomicType;

public class Attribute
extends Node {

  private CharArrayReference  m_prefix;
  private QName               m_name;
  private CharArrayReference  m_value;
  private int                 m_depth;
  private SchemaComponent     m_type;
  /**
   * False while more value text is still to come; merging takes the completeness of the later
   * piece.
   */
  private boolean             m_isComplete;
  /**
   * True only while m_value is an accumulation buffer made by a merge, which lets mergeInPlace
   * keep appending to it. setValue clears it.
   */
  private boolean             m_isMerged;
  /**
   * True when m_value holds an AbstractQualifiedType, so store, attach and mergeInPlace can treat
   * it as typed.
   */
  private boolean             m_isQualified;
  /**
   * The type id that attach uses to decide whether the caller's typed value can be reused.
   */
  private final int           m_basicType;
  private final TypeAnnotation m_typeAnnotation;


  public Attribute(
    final Node                  parent,
    final NodeId                id,
    final int                   simpleNodeId,
    final int                   counter,
    final CharArrayReference    prefix,
    final QName                 name,
    final CharArrayReference    value,
    final int                   depth,
    final TypeAnnotation        typeAnnotation,
    final boolean               isComplete) {

    // Plain character values are not qualified.
    this(parent,
         id,
         simpleNodeId,
         counter,
         prefix,
         name,
         value,
         depth,
         typeAnnotation,
         isComplete,
         false);
  }

  public Attribute(
    final Node                      parent,
    final NodeId                    id,
    final int                       simpleNodeId,
    final int                       counter,
    final CharArrayReference        prefix,
    final QName                     name,
    final AbstractQualifiedType     value,
    final int                       depth,
    final TypeAnnotation            typeAnnotation,
    final boolean                   isComplete) {

    // The qualified value is kept in the character value field and flagged, so its typed form can
    // be recovered later.
    this(parent,
         id,
         simpleNodeId,
         counter,
         prefix,
         name,
         value,
         depth,
         typeAnnotation,
         isComplete,
         true);
  }

  private Attribute(
    final Node                parent,
    final NodeId              id,
    final int                 simpleNodeId,
    final int                 counter,
    final CharArrayReference  prefix,
    final QName               name,
    final CharArrayReference  value,
    final int                 depth,
    final TypeAnnotation      typeAnnotation,
    final boolean             isComplete,
    final boolean             isQualified) {

    super(parent, id, simpleNodeId, counter);

    m_prefix        = prefix;
    m_name          = name;
    m_value         = value;
    m_depth         = depth;
    m_type          =
        typeAnnotation != null ? typeAnnotation.getSchemaType() : null;
    m_isComplete    = isComplete;
    m_isQualified   = isQualified;
    m_typeAnnotation = typeAnnotation;

    // With no annotation, or with an anySimpleType annotation carrying no typed value, a fixed
    // basic type id is used; otherwise the annotation supplies it.
    if (typeAnnotation == null ||
        (typeAnnotation.getSchemaType() == BasicTypes.XS_ANY_SIMPLE_TYPE &&
            typeAnnotation.getTypedValue() == null)) {
      m_basicType      = 4;
    }
    else {
      m_basicType = typeAnnotation.getBasicType();
    }
  }

  public Attribute(
    final Node                parent,
    final NodeId              id,
    final int                 simpleNodeId,
    final int                 counter,
    final CharArrayReference  prefix,
    final QName               name,
    final CharArrayReference  value,
    final int                 depth,
    final SchemaComponent     type,
    final boolean             isComplete) {

    super(parent, id, simpleNodeId, counter);

    // The basic type id is read from this schema type, so it must be present. The value is left
    // unqualified and the annotation null.
    assert type != null;

    m_prefix        = prefix;
    m_name          = name;
    m_value         = value;
    m_depth         = depth;
    m_type          = type;
    m_basicType     = type.getBasicType();
    m_isComplete    = isComplete;
    m_typeAnnotation    = null;
  }

  /**
   * Used by mergeAsNew to build the merged result with its basic type and annotation already
   * worked out.
   */
  private Attribute(
    final Node                parent,
    final NodeId              id,
    final int                 simpleNodeId,
    final int                 counter,
    final CharArrayReference  prefix,
    final QName               name,
    final CharArrayReference  value,
    final int                 depth,
    final SchemaComponent     type,
    final int                 basicType,
    final boolean             isComplete,
    final TypeAnnotation      typeAnnotation) {

    super(parent, id, simpleNodeId, counter);

    m_prefix      = prefix;
    m_name        = name;
    m_value       = value;
    m_depth       = depth;
    m_type        = type;
    m_isComplete  = isComplete;
    m_isQualified = false;
    m_basicType   = basicType;
    m_typeAnnotation = typeAnnotation;
  }

   public void getProperty(final TypedValue xsString, final QName name)
      throws TLException{

      // Attributes carry no properties, so every lookup yields an empty value.
      xsString.makeEmpty();
   }

   public boolean hasListType() {
      return m_type != null && m_type.isListType();
    }

   public AtomicList getAtomicList() {
     assert hasListType() : "This should only be called on known lists.";
     // The list comes from the annotation's typed value, not from m_value.
     return (AtomicList)m_typeAnnotation.getTypedValue();
   }

   public final CharArrayReference getValue() {
      return m_value;
   }

  public final int getNodeType() {
    return 2;
  }

  public final void store(
    final CachedStorageState  state,
    final OutputSequence      outputSequence,
    final int                 depth)
    throws TLException {

    TypeAnnotation  typeAnnotation = null;

    // The annotation object is borrowed from the storage state and filled in on each call; without
    // a schema type no annotation is passed.
    if (m_type != null) {
      typeAnnotation = state.getAnnotation();
      typeAnnotation.setSchemaType(m_type);
      if (m_isQualified) {
        typeAnnotation.setTypedValue((AbstractQualifiedType)m_value);
      }
    }

    identify(state, outputSequence);
    // The stored depth is this attribute's own depth added to the depth the caller asks for.
    outputSequence.storeAttribute(m_counter,
                                  m_prefix,
                                  m_name,
                                  m_value,
                                  depth + m_depth,
                                  typeAnnotation,
                                  null,
                                  m_isComplete);
  }

  public TypedValue attach(
    final TypedValue  typedValue)
    throws TLException {

    assert typedValue != null : "Attribute::attach(): typedValue is null.";

    // A qualified value is already typed, so it is returned itself and the caller's object is
    // ignored.
    if (m_isQualified) {
      return (AbstractQualifiedType)m_value;
    }

    // If the caller's typed value has a different type id, a new typed value of this attribute's
    // basic type is built from the characters. Otherwise the caller's object is pointed at the
    // value and returned.
    if (m_basicType != typedValue.getTypeId()) {
      return TypedValueFactory.typedValueFor(m_basicType, m_value);
    }
    typedValue.attach(m_value);
    return typedValue;
  }

  public void getName(
    final XSQName xsQName)
    throws TLException {

    assert xsQName != null : "Attribute::getName(): xsQName is null.";
    assert m_name != null : "Attribute::getName(): m_name is null.";
    assert m_name.getLocalName() != null
      : "Attribute::getName(): local name is null.";

    // The name is attached first and the prefix set on top of it.
    xsQName.attach(m_name);
    xsQName.setPrefix(m_prefix);
  }

  private static final CharString ATTRIBUTE_NODE_KIND = new CharString("attribute");

  public void getNodeKind(
    XSString xsString) {

    assert xsString != null : "Attribute::getNodeKind(): xsString is null.";

    xsString.attach(ATTRIBUTE_NODE_KIND);
  }

  public void doRelease() {
    super.doRelease();
    if (m_value != null) {
      m_value.release();
      m_value = null;
    }
    if (m_prefix != null) {
      m_prefix.release();
      m_prefix = null;
    }
  }

  public final boolean isComplete() {
    return m_isComplete;
  }

  protected final Node mergeAsNew(
    final Node    node) {

    final Attribute attribute    = (Attribute)node;
    final CharArrayReference      value;
    final boolean               isMerged;

    // When one side is empty, the other value is copied whole and the result is not a merge.
    // Otherwise both are joined in a fresh accumulation buffer; for example, "ab" and "cd" give
    // "abcd" with isMerged true.
    if (m_value.length() == 0) {
      value    = attribute.m_value.copy(true);
      isMerged = false;
    }
    else if (attribute.m_value.length() == 0) {
      value    = m_value.copy(true);
      isMerged = false;
    }
    else {
      UnsyncStringBuffer  buffer = newAccumulationBuffer();

      buffer.append(m_value).append(attribute.m_value);
      value    = buffer;
      isMerged = true;
    }

    // The result keeps this node's identity, prefix, name and type, but takes its completeness and
    // annotation from the later piece.
    return new Attribute(m_root,
                  getNodeId(),
                  getSimpleNodeId(),
                  m_counter,
                  m_prefix,
                  m_name,
                  value,
                  m_depth,
                  m_type,
                  m_basicType,
                  attribute.m_isComplete,
                  attribute.m_typeAnnotation).markAsMerged(isMerged);
  }

  protected final void mergeInPlace(
    final Node    node) {

    assert node != null : "Attribute::merge(): node is null.";
    assert node instanceof Attribute
      : "Attribute::merge(): node is not a attribute node.";

    final Attribute  attribute    = (Attribute)node;
    UnsyncStringBuffer buffer;

    // An empty incoming piece changes only the completeness flag.
    if (attribute.m_value.length() > 0) {
      if (m_value.length() == 0) {
        // Nothing to append to: take over the other value as it is
        if (attribute.m_isQualified) {
          m_isQualified = true;
          // Taking over a qualified value also takes over its qualified flag.
          m_value       = ((TypedValue)attribute.m_value).copyValue(false);
        }
        else {
          m_value = attribute.m_value.copy(false);
        }
      }
      else {
        // After a first merge, m_value already is the buffer and is appended to directly. The
        // first merge allocates a buffer sized for both parts, copies the current value in and
        // releases the old value. For "ab", then "cd", then "ef", the first merge makes a
        // four-character buffer and the second only appends.
        if (m_isMerged) {
          buffer = (UnsyncStringBuffer)m_value;
        }
        else {
          buffer = newAccumulationBuffer(m_value.length() + attribute.m_value.length()).append(m_value);
          m_value.release();
          m_value = buffer;
          m_isMerged = true;
        }

        buffer.append(attribute.m_value);
      }
    }
    // Completeness follows the latest piece, even when that piece was empty.
    m_isComplete    = attribute.m_isComplete;
  }

  public final int getDepth() {
    return m_depth;
  }

  public final ItemType getItemType(int axis) {
    BaseAtomicType  atomicType;

    if (m_type == null) {
      atomicType = BaseAtomicType.XDT_UNTYPED_ATOMIC;
    }
    else {
      // A type whose basic type id equals its own unique id is a built-in type; any other is a
      // user-derived atomic type.
      if (m_type.getBasicType() == m_type.getUniqueId()) {
        atomicType = BaseAtomicType.getBaseAtomicType(m_type);
      }
      else {
        atomicType = new UserAtomicType(m_type);
      }
    }

    // For these two axis values the bare atomic type is returned; for any other axis it is wrapped
    // in an attribute item type that carries the name.
    if (axis == 1 || axis == 8) {
      return atomicType;
    }
    return new com.drabenix.xquery.compile.types.Attribute(m_name, atomicType);
  }

  public boolean isAtomizationRoot() {
    // Only an attribute at depth zero counts as an atomization root or as atomizable.
    return m_depth == 0;
  }

  public boolean isAtomizable() {
    return m_depth == 0;
  }

  public final SchemaComponent getAtomizedType() {
    // Atomization yields untyped atomic when there is no schema type, or when the schema type's
    // basic type is untyped.
    SchemaComponent type = m_type != null ? m_type : BasicTypes.XDT_UNTYPED_ATOMIC;

    if (m_type != null && AnalysisTools.isUntyped(type.getBasicType())) {
      type = BasicTypes.XDT_UNTYPED_ATOMIC;
    }

    return type;
  }

  public final void setIsComplete(boolean isComplete) {
    m_isComplete = isComplete;
  }

  public final void setName(QName name) {
    // The prefix is bound to the old namespace: a name in another namespace goes without it.
    if (m_prefix != null && !name.equalsNamespaceURI(m_name)) {
      m_prefix.release();
      m_prefix = null;
    }
    m_name = name;
  }


  public final void setValue(
    final TypedValue  value) {

    if (m_value != null) { m_value.release(); }
    m_isMerged    = false;
    // The qualified flag follows the new value's class. The merge flag is cleared because the copy
    // is not an accumulation buffer.
    m_isQualified = value instanceof AbstractQualifiedType;

    m_value = value.copy(false);
  }

  public void serialize(UnsyncStringBuffer buffer, boolean serializingRoot) {
    String terminator;
    // A closing "/>" or ">" already in the buffer is removed, the attribute is written, and the
    // same terminator is put back. For "<a>" and x = 1, the buffer becomes <a x="1">.
    if (Strings.endsWith(buffer, "/>")) {
      terminator = "/>";
    }
    else if (Strings.endsWith(buffer, ">")) {
      terminator = ">";
    }
    else {
      terminator = "";
    }
    buffer.deleteLast(terminator.length());
    // When this attribute is the root being serialized, only its escaped value is written, with no
    // name or opening quote.
    if (!serializingRoot) {
      buffer.append(' ');
      if (m_prefix != null) {
        buffer.append(m_prefix);
        buffer.append(':');
      }
      buffer.append(getName().getLocalName());
      buffer.append("=\"");
    }
    XMLEncoder.encodeDoubleQuote(buffer, getValue());
    // The closing quote is left off while the value is still incomplete.
    if (isComplete()) {
      buffer.append('\"');
    }
    buffer.append(terminator);
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();

    buf.append("attribute ");
    buf.append(m_name.getClarkForm());
    buf.append(" [");
    buf.append(m_counter);
    buf.append("-");

    // An extent of Integer.MAX_VALUE leaves the upper bound out. Counter 5 with extent 2 prints as
    // [5-7,value].
    if (m_extent != Integer.MAX_VALUE) {
      buf.append(m_counter + m_extent);
    }

    buf.append(",");
    buf.append(m_value.getArray(),
               m_value.getOffset(),
               m_value.getLength());
    buf.append("]");
    return buf.toString();
  }

  public boolean equals(Object obj) {
    boolean result = false;
    if (obj instanceof Attribute) {
      Attribute attr = ((Attribute)obj);
      // Names and schema types are compared by reference, values by content.
      result = attr.m_name == m_name && attr.m_value.equals(m_value)
                      && m_type == attr.m_type;
    }
    return result;
  }

  public QName getQName() {
    return m_name;
  }

  public CharArrayReference getPrefix() {
    return m_prefix;
  }

  final public TypeAnnotation getTypeAnnotation() {
    return m_typeAnnotation;
  }

  final public QName getName() {
    return m_name;
  }


  private Attribute markAsMerged(
    final boolean isMerged) {

    // Returns this so mergeAsNew can set the flag and return the new node in one expression.
    m_isMerged = isMerged;

    return this;
  }
}
