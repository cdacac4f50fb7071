/*
 * Serializes what is stored into it as text in an UnsyncStringBuffer and hands that text to the
 * destination given to target. With a positive target depth, text is streamed: after each store, a
 * buffer longer than DRAIN_BUFFER_SIZE characters is sent on as a non-final text chunk and then
 * cleared. setComplete then sends the remainder as the final chunk. With depth 0, nothing is
 * drained, and setComplete stores the whole text as one XSString value.
 */
package com.drabenix.xquery.module.builtin.general;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.module.custom.RedirectOutputSequence;

import java.io.ByteArrayOutputStream;

/**
 * Output sequence used by the <code>fn:string#1</code> function.
 *
 */
public class StringSequence extends OutputSequenceSerializer implements RedirectOutputSequence {

  public StringSequence() {
    // The same buffer goes to the superclass and into m_bufferedData, so this class can measure
    // and drain what has been written.
    this(new ByteArrayOutputStream(), new UnsyncStringBuffer());
  }

  private StringSequence(ByteArrayOutputStream out, UnsyncStringBuffer result) {
    super(out, result);
    m_bufferedData = result;
    m_xsString = new XSString();
  }

  /**
   * Upon completion, transfers any remaining text in the output sequence buffer
   * to the target sequence.
   *
   * @see com.drabenix.xml.io.OutputSequence#setComplete()
   */
  public void setComplete() throws TLException {
    // The superclass completes first, so whatever it writes on completion is included in the text
    // that is handed on.
    super.setComplete();
    if (m_targetDepth > 0) {
      // Final chunk: marked complete and stored at the target depth, whereas drained chunks are
      // stored at depth 0.
      m_outputSequence.storeText(Integer.MAX_VALUE, m_bufferedData, m_targetDepth, true);
    } else {
      // With depth 0, the whole buffer becomes a single string value, reusing one XSString
      // instance.
      m_xsString.attach(m_bufferedData);
      m_outputSequence.storeTypedValue(m_xsString);
    }
    m_bufferedData.close();
  }

  /**
   * If the data has grown bigger than a certain size, drains it as text to the target.
   *
   * @see com.drabenix.xml.io.OutputSequence#storeAttribute(int, com.drabenix.util.CharArrayReference, com.drabenix.util.xml.QName, com.drabenix.util.CharArrayReference, int, com.drabenix.validation.TypeAnnotation, com.drabenix.xml.parser.markup.AttributeMarkup, boolean)
   */
  public void storeAttribute(int nodeId, CharArrayReference prefix, QName fullName, CharArrayReference value, int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isLast) throws TLException {
    // Every store override below follows the same pattern: call the superclass, then drain if the
    // buffer has grown too long.
    super.storeAttribute(nodeId, prefix, fullName, value, depth, annotation, markup, isLast);
    drainBufferAsText();
  }

  /**
   * @see com.drabenix.xml.io.OutputSequence#storeCData(int, com.drabenix.util.CharArrayReference, int, boolean)
   */
  public void storeCData(int nodeId, CharArrayReference data, int depth, boolean isLast) throws TLException {
    super.storeCData(nodeId, data, depth, isLast);
    drainBufferAsText();
  }

  /**
   * @see com.drabenix.xml.io.OutputSequence#storeComment(int, com.drabenix.util.CharArrayReference, int, boolean)
   */
  public void storeComment(int nodeId, CharArrayReference data, int depth, boolean isLast) throws TLException {
    super.storeComment(nodeId, data, depth, isLast);
    drainBufferAsText();
  }

  /**
   * @see com.drabenix.xml.io.OutputSequence#storeDocTypeDeclaration(int, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, com.drabenix.xml.parser.markup.DocTypeMarkup, boolean)
   */
  public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId, CharArrayReference systemId, DocTypeMarkup markup, boolean isLast) throws TLException {
    super.storeDocTypeDeclaration(nodeId, name, publicId, systemId, markup, isLast);
    drainBufferAsText();
  }

  /**
   * @see com.drabenix.xml.io.OutputSequence#storeNamespace(int, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, int, com.drabenix.xml.parser.markup.AttributeMarkup, boolean)
   */
  public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth, AttributeMarkup markup, boolean isLast) throws TLException {
    super.storeNamespace(nodeId, prefix, uri, depth, markup, isLast);
    drainBufferAsText();
  }

  /**
   * @see com.drabenix.xml.io.OutputSequence#storePI(int, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, int, com.drabenix.util.CharArrayReference, boolean)
   */
  public void storePI(int nodeId, CharArrayReference target, CharArrayReference data, int depth, CharArrayReference separator, boolean isLast) throws TLException {
    super.storePI(nodeId, target, data, depth, separator, isLast);
    drainBufferAsText();
  }

  /**
   * @see com.drabenix.xml.io.OutputSequence#storeText(int, com.drabenix.util.CharArrayReference, int, boolean)
   */
  public void storeText(int nodeId, CharArrayReference data, int depth, boolean isLast) throws TLException {
    super.storeText(nodeId, data, depth, isLast);
    drainBufferAsText();
  }

  /**
   * @see com.drabenix.xml.io.OutputSequence#storeWhiteSpace(int, com.drabenix.util.CharArrayReference, int, boolean)
   */
  public void storeWhiteSpace(int nodeId, CharArrayReference data, int depth, boolean isLast) throws TLException {
    super.storeWhiteSpace(nodeId, data, depth, isLast);
    drainBufferAsText();
  }

  //-----------------------------------------------------------------------------------------------

  /**
   * @see com.drabenix.xquery.module.custom.RedirectOutputSequence#target(com.drabenix.xml.io.OutputSequence, int)
   */
  public final void target(OutputSequence outputSequence, int depth) {
    // No null check is made, so target must be called before setComplete, and before any store
    // when the depth is positive.
    m_outputSequence = outputSequence;
    m_targetDepth = depth;
  }

  private void drainBufferAsText() throws TLException {
    // For example, with depth 2 and a buffer of 5000 characters, all 5000 are sent and the buffer
    // is cleared; exactly 4096 characters are kept, because the test is strictly greater. With
    // depth 0, nothing ever drains.
    if (m_targetDepth > 0 && m_bufferedData.getLength() > DRAIN_BUFFER_SIZE) {
      m_outputSequence.storeText(Integer.MAX_VALUE, m_bufferedData, 0, false);
      m_bufferedData.clear();
    }
  }

  private OutputSequence m_outputSequence;
  private UnsyncStringBuffer m_bufferedData;
  private XSString m_xsString;
  private int m_targetDepth;
  /**
   * 0x1000 is 4096 characters, the drain threshold.
   */
  private final short DRAIN_BUFFER_SIZE = 0x1000;

}
