package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.AbstractWriter;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

import java.io.IOException;

/**
 * CacheRenderer is the base class responsible for rendering an
 * input sequence to the cache.
 */
public abstract class CacheRenderer extends AbstractWriter implements OutputSequence {

  /**
   * These codes lie near the top of the 15-bit range, above the particle type codes, so readers
   * can tell them apart; bit 0x8000 carries the open/closed flag.
   */
  public final static int ALL_SEQUENCE_HEADER = 0x7FF0;
  public final static int ALL_SEQUENCE_FOOTER = 0x7FF1;
  public final static int CONTENT_HEADER      = 0x7FF2;
  public final static int NODE_HEADER_SIZE    = 4;
  /**
   * 0xFFFE is 65534 characters, the largest text fragment a single particle may hold.
   */
  public final static int CHUNK_64K           = 0xFFFE;

  protected int[] m_offsetTable = new int[OFFSET_TABLE_SIZE];
  protected int m_offsetTableSize = 0;

  protected CharArrayReference m_docURI;

  /**
   * The client supplied node identifier.
   */
  private NodeId m_nodeId;

  /**
   * A simple implementation of a node identifier for writing.
   */
  private SimpleNodeId m_simpleNodeId = new SimpleNodeId();

  private static final int OFFSET_TABLE_SIZE = 16;

  /**
   * Default constructor.
   */
  protected CacheRenderer() {
  }

  /**
   * @see java.io.Writer#write
   */
  public void write(int c) {
    // Each char is written as a 16-bit value, as in all string data in the buffer.
    writeShort(c);
  }

  /**
   * @see OutputSequence#getNameTable
   */
  public QNameTable getNameTable() {
    return null;
  }

  /**
   * @see OutputSequence#identify
   */
  public void identify(CharArrayReference uri, PropertyAccessor properties) {
    // does nothing.
  }

  /**
   * @see OutputSequence#identifyNode
   */
  public void identifyNode(UniqueId nodeId) throws TLException {
    m_nodeId = nodeId.getUniqueId();
  }

  /**
   * @see OutputSequence#storeDocument
   */
  public void storeDocument(CharArrayReference baseURI)
                            throws TLException {
    storeDocument(baseURI, NullPropertyAccessor.getInstance());
  }

  /**
   * @see OutputSequence#endDocument
   */
  public void endDocument() throws TLException {
    // does nothing.
  }

  /**
   * @see OutputSequence#setComplete
   */
  public void setComplete() throws TLException {
    // does nothing.
  }

  /**
   * Ignores notifications.
   */
  public void notify(Priority priority, TLException e) throws TLException {
    // does nothing.
  }

  /**
   * Stores a document particle.
   */
  public final void storeDocument(CharArrayReference baseURI, PropertyAccessor properties) {
    // A document particle always takes index 0 when no client node id was supplied.
    NodeId nodeId = getNodeId(0);
    int capacity  = nodeId.getSerializedSize() + NODE_HEADER_SIZE;
    // The string size is given in characters, separately from the fixed byte size, because the
    // subclass decides how to encode strings.
    ensureCapacity(capacity, (baseURI == null) ? 0 : baseURI.length());
    writeShort(9);
    write(nodeId);
    writeString(baseURI);
  }

  /**
   * Stores an XML declaration particle.
   */
  public void storeXMLDeclaration(int index, CharArrayReference version,
          CharArrayReference encoding, CharArrayReference standalone,
          CharArrayReference markup) throws TLException {
    int length = ((version != null) ? version.length() : 0) +
                 ((encoding != null) ? encoding.length() : 0) +
                 ((standalone != null) ? standalone.length() : 0) +
                 ((markup != null) ? markup.length() : 0);
    NodeId node = getNodeId(index);
    int capacity = node.getSerializedSize() + 6 + NODE_HEADER_SIZE;
    ensureCapacity(capacity, length);
    writeShort(0);
    write(node);
    writeString(version);
    writeString(encoding);
    writeString(standalone);
    writeString(markup);
  }

  /**
   * Stores a document type declaration particle.
   */
  public void storeDocTypeDeclaration(int index, CharArrayReference name,
          CharArrayReference publicId, CharArrayReference systemId,
          DocTypeMarkup markup, boolean isClosed) throws TLException {
    assert name != null;
    int length = name.length() +
                 ((publicId != null) ? publicId.length() : 0)+
                 ((systemId != null) ? systemId.length() : 0);
    NodeId node = getNodeId(index);
    int capacity = node.getSerializedSize() + 4 + NODE_HEADER_SIZE;
    ensureCapacity(capacity, length);
    // Bit 0x8000 marks an open particle, meaning more particles of the same node follow; it is
    // clear when isClosed is true.
    writeShort(0xA | ((isClosed) ? 0x0000 : 0x8000));
    write(node);
    writeString(name);
    writeString(publicId);
    writeString(systemId);
  }

  /**
   * Stores a namespace particle.
   */
  public final void storeNamespace(int index, CharArrayReference ns,
          CharArrayReference uri, int depth, AttributeMarkup markup, boolean isClosed) {
    assert uri != null : "CacheRenderer::storeNamespace(): namespaceURI is null.";
    NodeId nodeId = getNodeId(index);
    int length = ((ns != null) ? ns.length() : 0) + uri.length();
    int capacity = nodeId.getSerializedSize() + 4 + NODE_HEADER_SIZE + 2;
    ensureCapacity(capacity, length);
    writeShort(0xD | ((isClosed) ? 0x0000 : 0x8000));
    write(nodeId);
    writeString(ns);
    writeString(uri);
    writeShort(depth);
    // The trailing zero short pads the record; the capacity includes these 2 extra bytes.
    writeShort(0);
  }

  /**
   * Stores an attribute particle.
   */
  public final void storeAttribute(int index, CharArrayReference prefix,
          QName qname, CharArrayReference value, int depth,
          TypeAnnotation typeAnnotation, AttributeMarkup markup, boolean isClosed) {
    assert value != null : "CacheRenderer::storeAttribute(): value is null.";
    NodeId nodeId = getNodeId(index);
    int length = ((prefix != null) ? prefix.length() : 0) + value.length();
    // The fixed part is node id, type short, node header, then qname id, line number, type id and
    // padding shorts.
    int capacity = nodeId.getSerializedSize() + 2 + NODE_HEADER_SIZE + 4 + 2 + 2;
    ensureCapacity(capacity, length);
    writeShort(2 | ((isClosed) ? 0x0000 : 0x8000));
    write(nodeId);
    writeShort(qname.getUniqueId());
    writeString(prefix);
    writeString(value);
    writeShort(depth);
    short attrType = 0;

    // Without a schema type, 0 is stored as the type id.
    if (typeAnnotation != null) {
     SchemaComponent schemaType = typeAnnotation.getSchemaType();
     if (schemaType != null)
       attrType = (short)schemaType.getUniqueId();
    }

    writeShort(attrType);
    writeShort(0);
  }

  /**
   * Stores a binary particle.
   */
  public void storeBinary(int index, CharArrayReference contentType, byte[] data, int offset,
                          int len, int depth, boolean isClosed) {
    NodeId node  = getNodeId(index);
    int capacity = node.getSerializedSize() + NODE_HEADER_SIZE + 2 + 4 + len;
    // The binary payload len is counted in the fixed byte size, since it is raw bytes and not
    // characters.
    ensureCapacity(capacity, (contentType == null) ? 0 : contentType.getLength());
    writeShort(0x12 | ((isClosed) ? 0x0000 : 0x8000));
    write(node);
    writeShort(depth);
    writeString(contentType);
    writeBinary(data, offset, len);
  }

  /**
   * Stores a CDATA particle.
   */
  public final void storeCData(int index, CharArrayReference value,
          int depth, boolean isClosed) {
    assert value != null : "CacheRenderer::storeCData(): data is null.";
    NodeId nodeId = getNodeId(index);
    int length = value.length();
    int capacity = nodeId.getSerializedSize() + 2 + NODE_HEADER_SIZE;
    ensureCapacity(capacity, length);
    writeShort(4 | ((isClosed) ? 0x0000 : 0x8000));
    write(nodeId);
    writeShort(depth);
    writeString(value);
  }

  /**
   * Stores a comment particle.
   */
  public final void storeComment(int index, CharArrayReference value,
          int depth, boolean isClosed) {
    assert value != null : "CacheRenderer::storeComment(): data is null.";
    NodeId nodeId = getNodeId(index);
    int length = value.length();
    int capacity = nodeId.getSerializedSize() + 2 + NODE_HEADER_SIZE;
    ensureCapacity(capacity, length);
    writeShort(8 | ((isClosed) ? 0x0000 : 0x8000));
    write(nodeId);
    writeShort(depth);
    writeString(value);
  }

  /**
   * Stores an element particle.
   */
  public final void storeElement(int index, CharArrayReference ns, QName qname,
          int depth, ElementAnnotation elementAnnotation, boolean isClosed) {
    assert qname != null : "CacheRenderer::storeElement(): name is null.";
    NodeId nodeId = getNodeId(index);
    int length = (ns != null) ? ns.length() : 0;
    int capacity = nodeId.getSerializedSize() + 2 + NODE_HEADER_SIZE + 4;
    ensureCapacity(capacity, length);
    // the high bit is set for elements when the flag is true
    writeShort(1 | ((isClosed) ? 0x8000 : 0x0000));
    write(nodeId);
    writeShort(depth);
    writeShort(qname.getUniqueId());
    short elemType = 0;

    if (elementAnnotation != null) {
     SchemaComponent schemaType = elementAnnotation.getSchemaType();
     if (schemaType != null)
       elemType = (short)schemaType.getUniqueId();
    }

    writeShort(elemType);
    writeString(ns);
  }

  /**
   * Stores an element particle followed by its attributes.
   */
  public void storeElement(int index, CharArrayReference ns, QName qname,
          int depth, ElementAnnotation elementAnnotation, Attributes attrs,
          boolean isComplete) throws TLException {
    storeElement(index, ns, qname, depth, elementAnnotation, isComplete);
    // Attributes are written straight after their element, from its index, so a reader finds
    // them next to it.
    attrs.store(this, index);
  }

  /**
   * Stores a processing instruction particle.
   */
  public final void storePI(int index, CharArrayReference target, CharArrayReference data,
   int depth, CharArrayReference extra, boolean isClosed) {
    assert target != null : "CacheRenderer::storePI(): target is null.";
    assert data != null : "CacheRenderer::storePI(): data is null.";
    NodeId nodeId = getNodeId(index);
    int length = target.length() + data.length();
    int capacity = nodeId.getSerializedSize() + 2 + NODE_HEADER_SIZE + 2;
    ensureCapacity(capacity, length);
    writeShort(7 | ((isClosed) ? 0x0000 : 0x8000));
    write(nodeId);
    writeShort(depth);
    writeString(target);
    writeString(data);
  }

  /**
   * Stores a text particle, splitting it into fragments of at most
   * CHUNK_64K characters.
   */
  public final void storeText(int index, CharArrayReference value, int depth,
          boolean isClosed) {
    assert value != null : "CacheRenderer::storeText(): data is null.";
    NodeId nodeId = getNodeId(index);
    int charCount = value.length();

    if (charCount > CHUNK_64K) {
      CharArrayReference text = CharArrayReference.NULL_REFERENCE;
      int offset = 0;

      while (charCount > 0) {
        int fragmentSize = Math.min(charCount, CHUNK_64K);
        // Only the last fragment carries the closed state; earlier ones are always written open so
        // the reader joins them. For 140000 chars, fragments of 65534, 65534 and 8932 are written,
        // and only the last can be closed.
        boolean isEndFragment = isClosed && (fragmentSize == charCount);

        text = value.getSubSequence(offset, offset + fragmentSize);

        try {
          // The same nodeId is reused for every fragment, because getNodeId was called only once
          // for the whole text.
          renderText(nodeId, text, depth, isEndFragment);
        } finally {
          // Each sub-sequence is released even if rendering throws; resetting to NULL_REFERENCE
          // keeps the release at the end of the loop from freeing it twice.
          text.release();
          text = CharArrayReference.NULL_REFERENCE;
        }

        // Subtracting the full chunk can drive charCount below zero only on the last fragment,
        // which ends the loop.
        charCount -= CHUNK_64K;
        offset += fragmentSize;
      }
      text.release();
    } else {
     renderText(nodeId, value, depth, isClosed);
    }
  }

  /**
   * Stores a white space particle.
   */
  public final void storeWhiteSpace(int index, CharArrayReference data, int depth,
          boolean isClosed) {
    assert data != null : "CacheRenderer::storeWhiteSpace(): data is null.";
    NodeId nodeId = getNodeId(index);
    int length = data.length();
    int capacity = nodeId.getSerializedSize() + NODE_HEADER_SIZE + 2;
    ensureCapacity(capacity, length);
    writeShort(0x7FFC | ((isClosed) ? 0x0000 : 0x8000));
    write(nodeId);
    writeShort(depth);
    writeString(data);
  }

  /**
   * @see OutputSequence#storeTypedValue
   */
  public final void storeTypedValue(TypedValue typedValue) {
    assert typedValue != null : "CacheRenderer::storeTypedValue(): typedValue is null.";

    // An empty typed value writes nothing at all, not even a header.
    if (!typedValue.isEmpty()) {
      int length = typedValue.length();
      ensureCapacity(6, length);
      writeShort(16);
      writeShort(typedValue.getTypeId());
      writeString(typedValue);
    }
  }

  /**
   * Indicates if data is available for the cache entry.
   *
   * @param entry the containing cache entry
   *
   * @return true if data available, otherwise false
   */
  public abstract boolean hasData(CacheEntry entry);

  /**
   * Starts rendering the cached data.
   *
   * @param entry the containing cache entry
   */
  public abstract void start(CacheEntry entry);

  /**
   * Finishes rendering the cached data.
   *
   * @param entry the containing cache entry
   */
  public abstract void end(CacheEntry entry);

  /**
   * Write a document header
   *
   * @param depth of the header relative to the sequence item.
   */
  public void putAllHeader(int depth) {
    assert(depth >= 0) : "CacheRenderer::putAllHeader - index < 0";
    // The depth and the start position of the header are recorded as a pair in the offset table
    // before any bytes are written.
    mark(depth, getCurrentPosition());

    CharArrayReference baseURI  = getDocURI();
    int capacity = 2 +  NODE_HEADER_SIZE;
    ensureCapacity(capacity, (baseURI == null) ? 0 : baseURI.length());

    // The two zero shorts take up the NODE_HEADER_SIZE bytes of a header with no node id.
    writeShort(0);
    writeShort(0);
    writeString(baseURI);
  }

  /**
   * Write a document footer
   */
  public void putAllFooter() {
    ensureCapacity(2, 0);
    writeShort(ALL_SEQUENCE_FOOTER);
  }

  /**
   * Write a content header
   *
   * @param depth of the header relative to the sequence item.
   */
  public void putContentHeader(int depth, Item node) {
    mark(depth, getCurrentPosition());

    int capacity = 2 +  NODE_HEADER_SIZE;
    ensureCapacity(capacity, 0);

    writeShort(0);
    writeShort(0);
    // A content header writes a null string where a document header writes the base URI.
    writeString((String)null);
  }

  public void release() {
  }

  /**
   * @return the document URI
   */
  protected CharArrayReference getDocURI() {
    return m_docURI;
  }

  /**
   * @param docURI The document URI to set.
   */
  public void setDocURI(CharArrayReference docURI) {
    m_docURI = docURI;
  }

  /**
   * Records the specified offset for the given index.
   *
   * @param id the particle id to associate with the offset
   * @param position the current location in the buffer to mark
   */
  protected void mark(int id, int position) {
    // The table grows by OFFSET_TABLE_SIZE ints when full. Each mark adds two entries and sizes
    // stay even, so one growth step always leaves room for the pair.
    if (m_offsetTableSize == m_offsetTable.length) {
      int[] copy = new int[m_offsetTableSize + OFFSET_TABLE_SIZE];
      System.arraycopy(m_offsetTable, 0, copy, 0, m_offsetTableSize);
      m_offsetTable = copy;
    }
    m_offsetTable[m_offsetTableSize++] = id;
    m_offsetTable[m_offsetTableSize++] = position;
  }

  /**
   * Writes the node id; an IOException is not expected and fails an
   * assertion.
   *
   * @param id the node id to write
   */
  protected void write(NodeId id) {
    try {
      id.write(this);
    } catch (IOException e) {
      // The renderer writes to an in-memory buffer, so an IOException is unexpected; it is caught
      // here so the store methods need not declare it.
      assert(false);
    }
  }

  /**
   * Ensures that the buffer will be large enough to store the request.
   *
   * @param fixedSize the size of the non-string data in bytes
   * @param stringSize the string data length in characters.
   */
  protected abstract void ensureCapacity(int fixedSize, int stringSize);

  /**
   * Writes the short to the buffer.
   *
   * @param value is the value to be written.
   */
  protected abstract void writeShort(int value);

  protected abstract void writeInt(int value);
  /**
   * Writes the string to the buffer.
   *
   * @param value to be written
   */
  protected abstract void writeString(CharArrayReference value);

  /**
   * Writes the string to the buffer.
   *
   * @param value to be written
   */
  protected abstract void writeString(String value);

  /**
   * Writes the binary data into the buffer
   *
   * @param src is the data to be written.
   * @param offset is the start offset.
   * @param len is the length to be read from <code>src</code>
   */
  protected abstract void writeBinary(byte[] src, int offset, int len);

  /**
   * Returns the current location to be written to in the internal buffer.
   *
   * @return the offset as an int.
   */
  protected abstract int getCurrentPosition();

  /**
   * Returns the client supplied node id if non-null, otherwise uses the
   * specified index to construct a simple node id.
   *
   * @param index the index to use for non-supplied node ids.
   *
   * @return the tracked node id
   */
  protected final NodeId getNodeId(int index) {
    NodeId nodeId;

    // A client-supplied id is used for exactly one particle and then cleared, so later particles
    // fall back to index-based ids.
    if (m_nodeId != null) {
      nodeId = m_nodeId;
      m_nodeId = null;
    }
    else {
      // The shared SimpleNodeId is changed in place, so it must be written before the next
      // getNodeId call.
      nodeId = m_simpleNodeId;
      m_simpleNodeId.setIndex(index);
    }

    return nodeId;
  }

  /**
   * Writes the information for a node that contains text.
   *
   * @param nodeId the unique node identifier
   * @param value of the text to write
   * @param depth the depth of the text
   * @param isClosed true if the text is close, false if more text node particles
   *        will follow.
   */
  protected final void renderText(NodeId nodeId, CharArrayReference value,
   int depth, boolean isClosed) {
    int capacity = nodeId.getSerializedSize() + 2 + NODE_HEADER_SIZE;
    ensureCapacity(capacity, value.length());
    // Text uses type 3, and its high bit means more fragments follow.
    writeShort(3 | ((isClosed) ? 0x0000 : 0x8000));
    write(nodeId);
    writeShort(depth);
    writeString(value);
  }
}
