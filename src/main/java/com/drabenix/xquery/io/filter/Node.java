package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Filter;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.AtomicList;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.constraint.ConstrainedStringBuffer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * Streamed node with reference counting, a next chain and an extent measured in counter steps.
 */
public abstract class Node implements PropertyAccessor {

  /**
   * Specifies that this node is provisional and open-ended.
   */
  public static final int INFINITE_SPAN = Integer.MAX_VALUE;

  protected Node m_root;
  private NodeId m_nodeIndex;
  private UniqueId m_uniqueId;
  protected int m_counter;
  protected int m_extent;
  protected boolean m_isRecursive;
  private int m_referenceCount;
  private Node m_next;
  private Node m_tail;
  private int m_simpleNodeId;
  private Object m_annotation;

  // Constants

  private static final int UNINITIALIZED = Integer.MIN_VALUE;

  // Constructor

  public Node(final Node root, final NodeId nodeId, final int simpleNodeId, final int counter) {
    m_root = root;
    m_counter = counter;
    // The extent starts open-ended until end or append sets it.
    m_extent = INFINITE_SPAN;
    m_referenceCount = 1;
    if (nodeId != null) {
      // type id 0 denotes a simple node id
      if (nodeId.getTypeId() != 0) {
        m_simpleNodeId = UNINITIALIZED;
        m_nodeIndex = nodeId.copy();
      } else {
        m_simpleNodeId = nodeId.getIndex();
        m_nodeIndex = null;
        m_uniqueId = null;
      }
    } else {
      m_simpleNodeId = simpleNodeId;
      m_nodeIndex = null;
      m_uniqueId = null;
    }
  }

  @Override
  public void getProperty(final TypedValue value, final QName property) throws TLException {
    if (m_root != null) {
      m_root.getProperty(value, property);
    } else {
      value.makeEmpty();
    }
  }

  @Override
  public Iterator<PropertyDefinition> getProperties() {
    return (m_root != null) ? m_root.getProperties() : PropertyAccessor.NO_PROPERTIES;
  }

  public final boolean isRecursive() {
    return m_isRecursive;
  }

  /**
   * Serializes the given node, so the result includes both the start
   * and end tags, as well as any contained children.
   *
   * @return the serialized string
   */
  public final String toSerializedString() {
    // Only this node and the following deeper nodes on the chain are stored, rebased to depth 0.
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final OutputSequenceSerializer output = OutputSequenceSerializer.newInstanceUTF8(out);
    final CachedStorageState system = new CachedStorageState(new DefaultSystemContext());
    try {
      Node node = this;
      final int depth = getDepth();
      do {
        node.store(system, output, -depth);
        node = node.m_next;
      } while ((node != null) && (node.getDepth() > depth));
      output.setComplete();
    } catch (final TLException e) {
      // ignored; whatever was stored so far is returned
    }
    try {
      return out.toString("UTF-8");
    } catch (final UnsupportedEncodingException e) {
      return "";
    }
  }

  public final Node last() {
    Node current = this;
    Node next = current.next();
    while (next != null) {
      current = next;
      next = current.next();
    }
    return current;
  }

  public final Node last(final Node limit) {
    Node current = this;
    Node next = current.next();
    while ((next != null) && (next != limit)) {
      current = next;
      next = current.next();
    }
    return current;
  }

  public final Node next() {
    return m_next;
  }

  public final Node setNext(final Node node) {
    assert node != this;
    m_next = node;
    return node;
  }

  public final void append(final Node node) {
    assert node != null;
    assert node != this;
    if (m_tail != null) {
      // Extent counts appended nodes: the first gives 1, each later one adds 1.
      m_extent++;
      m_tail.setNext(node);
    } else {
      m_extent = 1;
      this.setNext(node);
    }
    m_tail = node;
  }

  public final boolean isReferenced() {
    return m_referenceCount > 0;
  }

  public final boolean isExtentInfinite() {
    return (m_extent == INFINITE_SPAN);
  }

  /**
   * Returns the counter for this node.
   *
   * @return the counter
   */
  public int getCounter() {
    return m_counter;
  }

  /**
   * Returns the document URI of this node, or <i>null</i>. This implementation
   * returns <i>null</i>.
   *
   * @return the document URI or null
   */
  public CharArrayReference getDocumentURI() {
    return null;
  }

  /**
   * Returns the node's containing document URI, or <i>null</i> if not applicable.
   *
   * @return the containing document URI
   */
  public CharArrayReference getOwnerDocumentURI() {
    return (m_root != null) ? m_root.getDocumentURI() : null;
  }

  /**
   * Returns the node's node identifier. If this node does not produce node identifiers,
   * returns <i>null</i>.
   *
   * @return the node identifier, or <i>null</i> if the node does not have one
   */
  public NodeId getNodeId() {
    return getNodeId(true);
  }

  /**
   * Returns the node's integer representation of a node identifier.
   *
   * @return the simple node identifier
   */
  public final int getSimpleNodeId() {
    return getSimpleNodeId(false);
  }

  public int getSimpleNodeId(final boolean branch) {
    // A typed id falls back to its index while the simple id is unset.
    return ((m_simpleNodeId == UNINITIALIZED) && (m_nodeIndex != null)) ? m_nodeIndex.getIndex()
        : m_simpleNodeId;
  }

  public UniqueId getUniqueId(final CachedStorageState system) {
    if (m_uniqueId != null) {
      if (m_nodeIndex != null) {
        // The cached unique id is refreshed from the current node id before it is handed out.
        m_uniqueId.setUniqueId(m_nodeIndex);
      }
      return m_uniqueId;
    } else if (m_nodeIndex != null) {
      return system.newUniqueId(CharArrayReference.NULL_REFERENCE, m_nodeIndex);
    } else if (m_simpleNodeId != UNINITIALIZED) {
      return system.newUniqueId(CharArrayReference.NULL_REFERENCE, m_simpleNodeId);
    }
    return null;
  }

  public final boolean usesComplexId() {
    return (m_uniqueId != null) && (m_uniqueId.getUniqueId().getClass() != SimpleNodeId.class);
  }

  public abstract int getNodeType();

  public final void store(final CachedStorageState system, final OutputSequence outputSequence)
      throws TLException {
    this.store(system, outputSequence, 0);
  }

  public abstract void store(final CachedStorageState system, final OutputSequence outputSequence,
      int decrement) throws TLException;

  public abstract TypedValue attach(final TypedValue result) throws TLException;

  public abstract void getName(final XSQName result) throws TLException;

  public abstract void getNodeKind(final XSString kind);

  public final void release() {
    // doRelease runs exactly once, when the count reaches zero.
    if (--m_referenceCount == 0) {
      doRelease();
    }
    assert m_referenceCount >= 0 : "Node::release(): negative reference count: "
        + m_referenceCount;
  }

  public final void reference() {
    m_referenceCount++;
  }

  public Node getRoot() {
    return m_root;
  }

  // State

  public boolean isAtomizationRoot() {
    return false;
  }

  public boolean isAtomizable() {
    return false;
  }

  public abstract SchemaComponent getAtomizedType();

  public abstract boolean isComplete();

  public abstract void setIsComplete(boolean completion);

  public abstract void setName(final QName name);

  public abstract void setValue(final TypedValue content);

  // Accumulation

  /**
   * Merges the given node into this node. If this node is shared, a new merged
   * node is returned instead.
   *
   * @param node the node to merge
   * @return the merged node
   */
  public final Node merge(final Node node) {
    // A shared node is not changed in place: this holder drops its reference and receives a merged
    // copy.
    if (m_referenceCount > 1) {
      m_referenceCount--; // branch
      return mergeAsNew(node);
    }
    mergeInPlace(node);
    return this;
  }

  public void mergeProperty(final QName property, final TypedValue value) {
    if (m_root != null) {
      m_root.mergeProperty(property, value);
    }
  }

  public abstract int getDepth();

  public abstract ItemType getItemType(int itemTypeConstant);

  public boolean hasListType() {
    return false;
  }

  public AtomicList getAtomicList() {
    return null;
  }

  public CharArrayReference getValue() {
    return null;
  }

  // Annotation

  public final Object getAnnotation() {
    return m_annotation;
  }

  public final void setAnnotation(final Object annotation) {
    m_annotation = annotation;
  }

  public abstract void serialize(final UnsyncStringBuffer buffer, boolean recurse);

  /**
   * Merges the following nodes into this one until it is complete, unlinking
   * each merged node from the next chain.
   */
  public final void accumulateByNext() {
    if (isComplete()) {
      return;
    }
    Node node;
    // Merged nodes are unlinked, so the chain skips them once the merge finishes.
    for (node = next(); !isComplete() && (node != null); node = node.next()) {
      mergeInPlace(node);
      setNext(node.next());
    }
  }

  /**
   * Returns the first following node accepted by the given filter.
   *
   * @param condition the condition
   * @return the node, or <i>null</i> if none is accepted
   */
  public final Node find(final Filter<Node> condition) {
    Node search = m_next;
    while ((search != null) && !condition.accepts(search)) {
      search = search.m_next;
    }
    return search;
  }

  // Protected methods

  protected void doRelease() {
    if (m_uniqueId != null) {
      m_uniqueId.release();
    }
  }

  protected Node mergeAsNew(final Node node) {
    // Subclasses that support merging override both merge hooks.
    throw new UnsupportedOperationException(NodeTypes.NAMES[getNodeType()]
        + " cannot be merged.");
  }

  protected void mergeInPlace(final Node node) {
    throw new UnsupportedOperationException(NodeTypes.NAMES[getNodeType()]
        + " cannot be merged.");
  }

  protected final UnsyncStringBuffer newAccumulationBuffer() {
    return newAccumulationBuffer(16);
  }

  protected final UnsyncStringBuffer newAccumulationBuffer(final int size) {
    return new ConstrainedStringBuffer(m_root, size);
  }

  protected final NodeId getNodeId(final boolean lookatNodes) {
    // A NodeId is created from the simple id on demand and cached.
    if ((m_nodeIndex == null) && (m_simpleNodeId != UNINITIALIZED) && lookatNodes) {
      m_nodeIndex = new SimpleNodeId(m_simpleNodeId);
    }
    return m_nodeIndex;
  }

  protected final void identify(final CachedStorageState system,
      final OutputSequence outputSequence) throws TLException {
    final UniqueId uniqueId = getUniqueId(system);
    if (uniqueId != null) {
      outputSequence.identifyNode(uniqueId);
    }
  }

  protected final int getOutputId() {
    // Nodes without a simple id use their counter as the output id.
    return (m_simpleNodeId != UNINITIALIZED) ? m_simpleNodeId : m_counter;
  }

}
