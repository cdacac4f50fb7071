package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.verify.OutputSequenceFilter;

/**
 * An <code>OutputSequenceFilter</code> that passes along SAX events in the
 * input stream, with an exception. <code>Text</code> nodes at the given
 * depth are passed on as incomplete and are completed by the next other
 * event.
 */
public class IncompleteTextFilter extends OutputSequenceFilter {
  /**
   * Node ID of the most recent text event at the check depth, reused when end() closes it.
   */
  private int m_nodeId;
  /**
   * Only text events at exactly this depth are held open; text at any other depth passes through
   * unchanged.
   */
  private int m_checkDepth;
  private boolean m_wasTextSeen; // A storeText() call at the check depth is still open.

  /** The class. */
  public static final ClassInfo CLASS =
    new ClassInfo(IncompleteTextFilter.class);

  public static final MethodInfo NEW_INSTANCE = new MethodInfo(CLASS,
    "newInstance", IncompleteTextFilter.class);


  public static final MethodInfo SET_OUTPUT_SEQUENCE = new MethodInfo(CLASS,
    "setOutputSequence", new Class[]{ OutputSequence.class, int.class },
    OutputSequence.class);


  /**
   * Construct an <code>IncompleteTextFilter</code> that sends its
   * resulting event to <code>next</code>.
   *
   * @param next The <code>OutputSequence</code> to receive the events
   */
  public IncompleteTextFilter(OutputSequence next) {
    super(next);
  }


  /**
   * Text at the check depth is always forwarded as incomplete, so consecutive text events at that
   * depth merge into one node until another event arrives.
   */
  public void storeText(
    int nodeId, CharArrayReference s, int depth, boolean isComplete)
    throws TLException {
    // The node ID is recorded only for text at the check depth, so end() closes the held-open
    // node with its own ID even when text at another depth came in between.
    if (depth == m_checkDepth) {
      m_nodeId = nodeId;
      m_wasTextSeen = true;
      isComplete = false;
    }

    super.storeText(nodeId, s, depth, isComplete);
  }


  public void storeAttribute(int nodeId, CharArrayReference prefix,
    QName name, CharArrayReference value, int depth, TypeAnnotation typeAnnotation,
    AttributeMarkup markup, boolean isComplete) throws TLException {
    // Each non-text event first closes any open text node, so the receiver sees the text completed
    // before the next node starts.
    end();
    super.storeAttribute(nodeId, prefix, name, value, depth, typeAnnotation, markup, isComplete);
  }


  public void storeBinary(int nodeId, CharArrayReference contentType, byte[] contents,
    int contentOffset, int contentLength, int depth,
    boolean isComplete)  throws TLException {
    end();
    super.storeBinary(nodeId, contentType, contents, contentOffset, contentLength,
      depth, isComplete);
  }


  public void storeCData(
    int nodeId, CharArrayReference s, int depth, boolean isComplete)
    throws TLException {
    end();
    super.storeCData(nodeId, s, depth, isComplete);
  }


  public void storeComment(
    int nodeId, CharArrayReference s, int depth, boolean isComplete)
    throws TLException {
    end();
    super.storeComment(nodeId, s, depth, isComplete);
  }


  public void storeElement(int nodeId, CharArrayReference prefix, QName name,
    int depth, ElementAnnotation typeAnnotation, boolean isComplete)
    throws TLException {
    end();
    super.storeElement(nodeId, prefix, name, depth, typeAnnotation, isComplete);
  }


  public void storePI(int nodeId, CharArrayReference target,
    CharArrayReference data, int depth, CharArrayReference separator,
    boolean isComplete) throws TLException {
    end();
    super.storePI(nodeId, target, data, depth, separator, isComplete);
  }


  public void storeTypedValue(TypedValue v) throws TLException {
    end();
    super.storeTypedValue(v);
  }


  /**
   * Closing pending text before completion keeps the sequence from ending with an incomplete text
   * node.
   */
  public void setComplete() throws TLException {
    end();
    super.setComplete();
  }


  /**
   * Emits an empty, complete text event at the check depth to close the held-open node. It does
   * nothing if no text is open, so repeated calls are harmless.
   */
  public void end() throws TLException {
    if (m_wasTextSeen) {
      // Cleared before forwarding, so a second end() cannot emit a second closing event.
      m_wasTextSeen = false;
      super.storeText(m_nodeId, CharArrayReference.NULL_REFERENCE, m_checkDepth, true);
    }
  }


  /**
   * @see OutputSequenceFilter#setOutputSequence(OutputSequence)
   */
  public final OutputSequence setOutputSequence(OutputSequence next,
    int checkDepth) {
    // Resetting the flag keeps a text node left open by an earlier output sequence from being
    // closed into the new one.
    m_checkDepth = checkDepth;
    m_wasTextSeen = false;
    return super.setOutputSequence(next);
  }


  /**
   * Starts with a null sink; setOutputSequence must be called before events are useful.
   */
  public static IncompleteTextFilter newInstance() {
    return new IncompleteTextFilter(NullOutputSequence.getInstance());
  }
}
