package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.RawOutputSequence;

/**
 * Base for sequences that hold at most one atomic value at a time; node-related accessors are
 * unsupported.
 */
public abstract class AbstractValueSequence extends AbstractInputSequence {
  private int m_resetCount;

  public void useIteration(boolean isIteration) {
  }

  public NodeIterator getIterator() {
    // The iterator yields the current value once, then reports exhaustion until the sequence is
    // reset.
    return new NodeIterator() {
      // Transient values
      private boolean m_isEmpty;
      private int m_resetIndex;
      {
        // Initialize variables
        m_isEmpty = false;
        // Recording the reset count at creation lets a later reset() re-arm this iterator without
        // it holding a reference back.
        m_resetIndex = m_resetCount;
      }

      // NodeIterator interface methods
      public boolean nextNode(OutputSequence outputSequence) throws TLException {
        // Optimization variables
        final boolean hasNext;

        // Determine sequence state
        if (m_resetIndex < m_resetCount) {
          m_isEmpty = false;
          m_resetIndex = m_resetCount;
        }

        // Store next element, if available
        if (!m_isEmpty && !isEmpty()) {
          // The value is delivered only once
          m_isEmpty = true;
          hasNext   = true;

          // Store node
          storeAll(outputSequence, 0);
        } else {
          // No match exists
          hasNext = false;
        }

        // End of method
        return hasNext;
      }

      public NodeId getPosition() {
        return null;
      }

      public void resetSequence() {
        // Reset member
        m_isEmpty = false;
      }
    };
  }

  public final void reset() throws TLException {
    // Increase reset count and call implementation method
    m_resetCount++;
    resetImpl();
  }

  public final void getProperty(TypedValue result, QName propertyName) {
    // Validate input
    assert result != null : "AbstractValueSequence::getProperty(): result is null.";

    // Resulting property is empty
    result.makeEmpty();
  }

  public final void getDocumentURI(XSString result) {
    throw new UnsupportedOperationException();
  }

  public final void getNodeKind(XSString result) {
    throw new UnsupportedOperationException();
  }

  public final void getNodeName(XSQName nodeName) {
    throw new UnsupportedOperationException();
  }

  // InputSequence interface methods
  /**
   * Called when a subclass starts processing.
   */
  public void start() throws TLException {
    // Do nothing
  }

  /**
   * Resets the iterator to its initial state.
   */
  protected abstract void resetImpl() throws TLException;

  /**
   * Stores a copy of the current value to <code>outputSequence</code>.
   */
  public void storeAll(OutputSequence outputSequence, int position) throws TLException {
    // Optimization variable
    final TypedValue typedValue;

    // Add child to sequence
    typedValue = getTypedValue();
    if (!typedValue.isEmpty()) {
      // A positive position stores the value as a text chunk; zero stores it as a whole typed
      // value.
      if (position > 0) {
        outputSequence.storeText(0, typedValue, position, true);
      } else {
        outputSequence.storeTypedValue(typedValue);
      }
    }
  }

  public final void storeAsBinary(RawOutputSequence outputSequence) throws TLException {
    // Call implementation method
    storeAll(outputSequence, 0);
  }

  public final UniqueId getUniqueId() {
    // Values carry no unique id
    return null;
  }

  /**
   * Called when a subclass finishes processing.
   */
  public void end() throws TLException {
    // Do nothing
  }
}
