package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.framework.constraint.ConstrainedStringBuffer;
import com.drabenix.xquery.io.InputSequence;

/**
 * Atomizer reduces the content stored to it to a single typed value.
 */
public class Atomizer extends AbstractOutputSequence {
  /**
   * Builds one atomic value from stored content: the first piece is attached by reference when
   * possible, and later pieces are appended to m_buffer.
   */
  protected final XSUntypedAtomic m_untypedAtomic;
  protected TypedValue m_value;
  protected final UnsyncStringBuffer m_buffer;
  protected CharArrayReference m_reference;
  protected boolean m_isStarted;
  private boolean m_useEmptyStringWhenEmpty;
  private boolean m_isCurrentUntyped;

  // For debugging
  private CharArrayReference m_source;

  /**
   * Default constructor.
   */
  public Atomizer() {
    this(false);
  }

  public Atomizer(boolean useEmptyStringWhenEmpty) {
    // Initialize members
    m_untypedAtomic = new XSUntypedAtomic();
    m_buffer        = new ConstrainedStringBuffer(this);
    m_isStarted     = false;
    m_useEmptyStringWhenEmpty = useEmptyStringWhenEmpty;
  }

  /**
   * Returns a string representation of this sequence.
   */
  public String toString() {
    return m_source != null ? m_source.toString() : "{unknown}";
  }

  /**
   * Identifies a sequence for debugging.
   */
  public final void identify(CharArrayReference source, PropertyAccessor propertyAccessor) {
    // For debugging
    m_source = source != null ? source.copy(true) : null;
  }

  /**
   * Signals the start of a document node.
   */
  public final void storeDocument(CharArrayReference documentURI, PropertyAccessor propertyAccessor) {
    // Document nodes are only allowed at the top level
    assert !m_isStarted : "Atomizer::startDocument(): document node must be top-level.";

    // For debugging
    m_source = documentURI != null ? documentURI.copy(true) : null;

    // Validate state
    m_isStarted = true;
    // A document node atomizes to untyped atomic text, gathered in the buffer; m_isStarted then
    // makes later comment and PI events ignored.
    m_value = m_untypedAtomic;

    // Prepare for incoming data
    m_buffer.clear();
    m_reference = m_buffer;
  }

  /**
   * Signals a CDATA section containing {data}.
   */
  public final void storeCData(
    int nodeId,
    CharArrayReference data,
    int depth,
    boolean complete) 
  {
    // Inside an element or document a CDATA section is text of its string value.
    if (m_isStarted) {
      storeText(nodeId, data, depth, complete);
      return;
    }
    // Determine if this is the first or second element
    if (!m_isStarted) {
      // Set untyped value
      if (m_reference == null) {
        // Set untyped value
        m_value = m_untypedAtomic;

        // A complete first chunk is referenced without copying the characters; a later chunk
        // appended to the buffer then replaces this reference.
        if (complete) {
          // Attach string to untyped atomic value
          m_reference = data.copy(false);
          return;
        } else {
          m_reference = m_buffer;
        }
      }

      // Append character string to buffer
      if (m_reference != m_buffer) {
        m_buffer.append(m_reference);
        m_reference.release();
        m_reference = m_buffer;
      }
      m_buffer.append(data);
    }
  }

  /**
   * Signals that a comment node has been stored.
   */
  public final void storeComment(
    int nodeId,
    CharArrayReference value,
    int depth,
    boolean complete) 
  {
    // Determine if this is the first or second element
    if (!m_isStarted) {
      // Set untyped value
      if (m_reference == null) {
        // Set untyped value
        m_value = m_untypedAtomic;

        if (complete) {
          // Attach string to untyped atomic value
          m_reference = value.copy(false);
          return;
        } else {
          m_reference = m_buffer;
        }
      }

      // Append character string to buffer
      if (m_reference != m_buffer) {
        m_buffer.append(m_reference);
        m_reference.release();
        m_reference = m_buffer;
      }
      m_buffer.append(value);
    }
  }

  /**
   * Signals the start of an element node.
   */
  public final void storeElement(
    int nodeId,
    CharArrayReference prefix,
    QName name,
    int depth,
    ElementAnnotation annotation,
    boolean isEmpty) 
  {
    // Optimization variable
    final int basicType;

    // Determine if this is the first or second element
    if (!m_isStarted) {
      // Set flag
      m_isStarted = true;

      // Reset m_value
      if (annotation != null) {
        // Determine type
        basicType = annotation.getBasicType();
        // m_isCurrentUntyped stays true only when the schema type is itself the same untyped basic
        // type.
        if (AnalysisTools.isUntyped(basicType)) {
          m_value = m_untypedAtomic;
          m_isCurrentUntyped = annotation.getSchemaType().getBasicType() == basicType;
        } else if (m_value == null || m_value.getTypeId() != basicType) {
          // Determine if we can reuse existing value
          m_value = TypedValueFactory.typedValueFor(basicType);
          m_isCurrentUntyped = AnalysisTools.isUntyped(basicType);
        }
      } else if (m_value == null) {
        // Set to untyped value
        m_value = m_untypedAtomic;
        m_isCurrentUntyped = true;
      }

      // Prepare for incoming data
      m_buffer.clear();
    }
  }

  /**
   * Signals a processing instruction node.
   */
  public final void storePI(
    int nodeId, 
    CharArrayReference name, 
    CharArrayReference data, 
    int depth, 
    CharArrayReference separator, 
    boolean complete) 
  {
    // Determine if this is the first or second element
    if (!m_isStarted) {
      // Set untyped value
      if (m_reference == null) {
        // Set untyped value
        m_value = m_untypedAtomic;

        if (complete) {
          // Attach string to untyped atomic value
          m_reference = data.copy(false);
          return;
        } else {
          m_reference = m_buffer;
        }
      }

      // Append character string to buffer
      if (m_reference != m_buffer) {
        m_buffer.append(m_reference);
        m_reference.release();
        m_reference = m_buffer;
      }
      m_buffer.append(data);
    }
  }

  /**
   * Signals a characters node has been stored.
   */
  public final void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) {
    // Transcode only first two elements
    if (m_reference == null) {
      // Set untyped value
      if (!m_isStarted) {
        m_value = m_untypedAtomic;
      }

      // Copy reference
      if (complete) {
        m_reference = value.copy(false);
        return;
      }
    }

    // Store node; an attached first piece joins the buffer ahead of this one
    if (m_reference != null && m_reference != m_buffer) {
      m_buffer.append(m_reference);
      m_reference.release();
    }
    m_reference = m_buffer;
    m_buffer.append(value);
  }

  public final void storeTypedValue(TypedValue value) {
    // A typed value is copied so the caller's value can change afterwards without affecting the
    // result.
    m_value = value.copyValue(true);
    m_reference = m_value;
  }

  /**
   * Signals an attribute node; only its first chunk is atomized.
   */
  public void storeAttribute(
    int nodeId,
    CharArrayReference prefix,
    QName name,
    CharArrayReference data,
    int depth,
    TypeAnnotation annotation,
    AttributeMarkup markup,
    boolean complete) throws TLException {
    // Optimization variable
    final int basicType;

    // Store only the first transcoding chunk
    if (depth == 0) {
      // Determine if this is the first or second element
      if (!m_isStarted) {
        // Set untyped value
        if (m_reference == null) {
          // Reset m_value
          if (annotation != null) {
            // Determine type
            basicType = annotation.getBasicType();
            if (AnalysisTools.isUntyped(basicType)) {
              m_value = m_untypedAtomic;
              m_isCurrentUntyped = annotation.getSchemaType().getBasicType() == basicType;
            } else if (m_value == null || m_value.getTypeId() != basicType) {
              // Determine if we can reuse existing value
              m_value = TypedValueFactory.typedValueFor(basicType);
              m_isCurrentUntyped = AnalysisTools.isUntyped(basicType);
            }
          } else if (m_value == null) {
            // Set to untyped value
            m_value = m_untypedAtomic;
            m_isCurrentUntyped = true;
          }

          // Copy reference
          if (complete) {
            // Attach string to untyped atomic value
            m_reference = data.copy(false);
            return;
          } else {
            m_reference = m_buffer;
          }
        }

        // Append character string to buffer
        m_buffer.append(data);
      }
    }
  }

  public TypedValue atomize(InputSequence inputSequence) throws TLException {
    // Validate input
    assert inputSequence != null : "Atomizer::atomize(): inputSequence is null.";

    // Force reference to be reset
    if (m_reference != null) {
      m_reference.release();
      m_reference = null;
    }

    // Reset member
    if (m_value != null) {
      m_value.release();
      m_value = null;
    }

    // Store sequence in this atomizer; a storage failure (e.g. a parser error) reaches the caller
    inputSequence.storeAll(this, 0);

    // Attach reference to value or reset value
    if (m_reference != null) {
      assert m_value != null : "Atomizer::atomize(): m_value is null.";
      // The value's type comes from the events seen, e.g. an element annotation; the characters
      // come from the reference.
      m_value.attach(m_reference);
    } else {
      // Determine if current value is uninitialized
      if (m_value != null) {
        // Make value empty
        m_value.makeEmpty();
      } else {
        // Untyped atomic
        m_value = m_untypedAtomic;
      }

      // Empty untyped values become the empty string when requested
      if (m_value.isEmpty() && m_isCurrentUntyped && m_useEmptyStringWhenEmpty) {
        m_value.attach(CharArrayReference.NULL_REFERENCE);
      }
    }

    // Reset start state
    m_isStarted = false;

    // End of method
    return m_value;
  }

  /**
   * Reset atomizer to release resources.
   */
  public final void release() {
    // Release hold on buffer
    if (m_untypedAtomic != null) {
      // The shared untyped instance is released but kept, since it is final and reused by later
      // atomize calls.
      m_untypedAtomic.release();
    }
    if (m_value != null && m_value != m_untypedAtomic) {
      m_value.release();
      m_value = null;
    }
    if (m_reference != null) {
      m_reference.release();
      m_reference = null;
    }
  }
}
