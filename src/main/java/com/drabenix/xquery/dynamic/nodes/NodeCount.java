package com.drabenix.xquery.dynamic.nodes;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.io.InputSequence;

/**
 * Class for counting nodes that are part of an XQuery/XPath sequence.
 */

@SuppressWarnings("Duplicates")
public class NodeCount extends AbstractOutputSequence {

  //
  // Data
  //

  /** Counter to count the number of nodes. */
  private int m_counter;

  /** XSInteger for getting count property.*/
  private XSInteger m_property = new XSInteger();

  /** Bit vector for node types. */
  private final BitVector m_nodeTypes;

  /**
   * This holds the bytes accumulated for the current unterminated node across non-terminating
   * store calls. It is reset to 0 on each terminating call.
   */
  private int m_currentNodeSize = 0;

  /**
   * This is the per-node data limit in bytes. Each time the accumulated size reaches it, one extra
   * node is counted.
   */
  private int MAX_NODE_DATA_SIZE = 64*1024 - 4;


  /**
   * Create new node count instance that counts all node types.
   */
  public NodeCount() {
    // A null mask means every node type is counted (see include()).
    this(null);
  } // <init>

  /**
   * Create new node count instance for the specified node mask.
   *
   * @param nodeTypes Bit vector with node constants.
   */
  public NodeCount(BitVector nodeTypes) {
    m_nodeTypes = nodeTypes;
  } // <init>

  //
  // NodeCount methods
  //

  /**
   * Return the number of nodes of the given input sequence for the
   * node type set specified at construction time.
   *
   * @param sequence Input sequence.
   * @return Returns the number of nodes.
   * @exception TLException Thrown by a parser or by the iterator
   * execution engine.
   */
  public final int count(InputSequence sequence) throws TLException {

    // check for optimization
    InputSequence optSequence =
        (InputSequence) sequence.discover(XQueryFeatures.NODE_COUNT, null);
    // The shortcut applies only when counting all node types, because the precomputed property
    // carries no per-type breakdown.
    if (optSequence != null && m_nodeTypes == null) {
      optSequence.getProperty(m_property, XQueryFeatures.NODE_COUNT);
      return m_property.getIntegerValue();
    }

    // gather the node count info
    m_counter = 0;
    if (!sequence.isEmpty()) {
      // The first item is already current once isEmpty() is false, so storeAll runs before the
      // first next().
      do {
        sequence.storeAll(this, 0);
      } while (sequence.next());
      // This rewinds the sequence and positions it on its first item again, so the caller sees it
      // as it was before counting.
      sequence.reset();
      sequence.next();
    }
    return m_counter;

  } // count(InputSequence):int

  //
  // OutputSequence methods
  //

  /** Stores an attribute markup. */
  public void storeAttribute(int nodeId,
                             CharArrayReference prefix,
                             QName qname,
                             CharArrayReference value,
                             int depth,
                             TypeAnnotation typeAnnotation,
                             AttributeMarkup markup,
                             boolean terminate) throws TLException {
    if (include(2)) { // attribute
      if (terminate)
      {
        m_counter++;
        m_currentNodeSize = 0;
      } else
      {
        // Character data is sized in bytes at two per char. For example, 100 chars adds 200 to
        // m_currentNodeSize.
        increaseCounterOnNodeSizeExceedMaxNodeSize(value.length() << 1);
      }
    }
  } // storeAttribute

  /** Stores binary data. */
  public void storeBinary(int nodeId,
                          CharArrayReference contentType,
                          byte[] data,
                          int offset,
                          int length,
                          int depth,
                          boolean terminate) throws TLException {
    if (include(18)) { // binary
      if (terminate)
      {
        m_counter++;
        m_currentNodeSize = 0;
      } else
      {
        // The size is the length alone, since offset only marks where the chunk starts in data.
        increaseCounterOnNodeSizeExceedMaxNodeSize(length);
      }
    }
  } // storeBinary

  /** Stores a CDATA markup. */
  public void storeCData(int nodeId,
                         CharArrayReference text,
                         int depth,
                         boolean terminate) throws TLException {
    if (include(4)) { // CDATA
      if (terminate)
      {
        m_counter++;
        m_currentNodeSize = 0;
      } else
      {
        increaseCounterOnNodeSizeExceedMaxNodeSize(text.length() << 1);
      }
    }
  } // storeCData

  /** Stores a comment markup. */
  public void storeComment(int nodeId,
                           CharArrayReference value,
                           int depth,
                           boolean terminate) throws TLException {
    if (include(8)) { // comment
      if (terminate)
      {
        m_counter++;
        m_currentNodeSize = 0;
      } else
      {
        increaseCounterOnNodeSizeExceedMaxNodeSize(value.length() << 1);
      }
    }
  } // storeComment

  /** Stores a document type definition markup. */
  public void storeDocTypeDeclaration(int nodeId,
                                      CharArrayReference rootElementName,
                                      CharArrayReference publicId,
                                      CharArrayReference systemId,
                                      DocTypeMarkup markup,
                                      boolean terminate) throws TLException {
    // Only the terminating call is counted, so a declaration delivered in several calls counts
    // once.
    if (include(10) && terminate) { // document type declaration
        ++m_counter;
    }
  } // storeDocTypeDeclaration

  /** Stores an element markup. */
  public void storeElement(int nodeId,
                           CharArrayReference prefix,
                           QName qname,
                           int depth,
                           ElementAnnotation typeAnnotation,
                           boolean terminate) throws TLException {
    // Every element call is counted, whatever the value of terminate.
    if (include(1)) { // element
      ++m_counter;
    }
  } // storeElement

  /** Stores a namespace declaration markup. */
  public void storeNamespace(int nodeId,
                             CharArrayReference prefix,
                             CharArrayReference namespace,
                             int depth,
                             AttributeMarkup markup,
                             boolean terminate) throws TLException {
    if (include(13) && terminate) { // namespace
      m_counter++;
    }
  } // storeNamespace

  /** Stores a processing instruction markup. */
  public void storePI(int nodeId,
                      CharArrayReference target,
                      CharArrayReference value,
                      int depth,
                      CharArrayReference separator,
                      boolean terminate) throws TLException {
    if (include(7) && terminate) { // processing instruction
      m_counter++;
    }
  } // storePI

  /** Stores a text markup. */
  public void storeText(int nodeId,
                        CharArrayReference text,
                        int depth,
                        boolean terminate) throws TLException {
    if (include(3)) { // text
      if (terminate)
      {
        m_counter++;
        m_currentNodeSize = 0;
      } else
      {
        increaseCounterOnNodeSizeExceedMaxNodeSize(text.length() << 1);
      }
    }
  } // storeText

  /** Stores a TypedValue markup. */
  public void storeTypedValue(TypedValue typedValue) throws TLException {
    if (include(16)) { // typed value
      ++m_counter;
    }
  } // storeTypedValue

  /** Stores an XML declaration markup. */
  public void storeXMLDeclaration(int nodeId,
                                  CharArrayReference version,
                                  CharArrayReference encoding,
                                  CharArrayReference standalone,
                                  CharArrayReference markup) throws TLException {
    if (include(0)) { // XML declaration
      ++m_counter;
    }
  } // storeXMLDeclaration

  /**
   * Increases counter if currently counted node data size with extra "nodeDataSize"
   * exceeds max value.
   * @param nodeDataSize a size to be added to node data size currently counted.
   * @return true if counter exceeded one node byte max limit, and has been increased.
   */
  @SuppressWarnings("UnusedReturnValue")
  protected boolean increaseCounterOnNodeSizeExceedMaxNodeSize(int nodeDataSize)
  {
    boolean exceeded = false;
    // When a chunk pushes the running size to the limit or beyond, one node is counted and the
    // limit is subtracted. For example, with 65000 held and 1000 added, the total 66000 reaches
    // the limit of 65532, so the counter goes up and 468 remains.
    if (m_currentNodeSize + nodeDataSize >= MAX_NODE_DATA_SIZE)
    {
      // Only one limit is subtracted per call, so a single chunk larger than twice the limit
      // leaves a remainder still above the limit until the next call.
      m_currentNodeSize += nodeDataSize - MAX_NODE_DATA_SIZE;
      m_counter ++;
      exceeded = true;
     }
    else
    {
      m_currentNodeSize += nodeDataSize;
    }
    return exceeded;
  }

  //
  // Private methods
  //

  /** Determines if a node type should be included. */
  private boolean include(int nodeType) {
    // This tests the bit numbered by the node type constant passed by each store method, for
    // example 1 for element and 3 for text.
    return m_nodeTypes == null || m_nodeTypes.test(nodeType);
  } // include(int):boolean

} // class NodeCount
