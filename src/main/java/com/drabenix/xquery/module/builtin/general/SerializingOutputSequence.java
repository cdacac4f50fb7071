/*
 * Output sequence whose delegate is a serializer chosen by content type. setContentType looks up a
 * SerializerFactory, creates a serializer and makes it this sequence's delegate. configure then
 * passes option elements to that serializer, and target points the output either at the
 * serializer's destination or directly at the result. Callers set the content type before
 * configure, as SerializationFunctions.serialize does, because both configure and target depend on
 * the serializer it creates.
 */
package com.drabenix.xquery.module.builtin.general;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.module.custom.RedirectOutputSequence;
import com.drabenix.xquery.options.Option;
import com.drabenix.xquery.options.OptionManager;
import com.drabenix.xquery.serialize.SerializationException;
import com.drabenix.xquery.serialize.Serializer;
import com.drabenix.xquery.serialize.SerializerFactory;

/**
 * Output sequence used by the <code>fn:serialize</code> function.
 *
 */
class SerializingOutputSequence extends DelegatingOutputSequence implements RedirectOutputSequence {

  SerializingOutputSequence(QueryRuntime queryRuntime, String expression) {
    // Starts with no delegate; one is supplied later by setContentType or target.
    super(null);
    m_queryRuntime = queryRuntime;
    m_expression = expression;
  }

  //-----------------------------------------------------------------------------------------------

  public void target(OutputSequence result, int targetDepth) throws TLException {
    // With a serializer, output flows from this sequence to the serializer and then into result.
    if (m_serializer != null) {
      m_serializer.target(result, targetDepth);
    } else {
      // Without a serializer, a positive depth wraps result in an OutputSequenceDecorator with
      // that depth, while depth 0 uses result directly.
      if (targetDepth > 0) {
        target(new OutputSequenceDecorator(result, targetDepth));
      } else {
        target(result);
      }
    }
  }

  public SerializingOutputSequence setContentType(XSString contentType) throws TLException {
    // An empty type drops the serializer and the remembered type but leaves the current delegate
    // as it is.
    if (contentType.isEmpty()) {
      m_serializer = null;
      m_contentType = null;
    } else {
      // Asking again for the same type, for example twice in a row, keeps the existing serializer
      // and its options instead of creating a new one.
      if (m_contentType == null || !m_contentType.equals(contentType)) {
        // A copy is stored, rather than the argument itself, for the comparison on the next call.
        m_contentType = contentType.copy(true);
        SerializerFactory factory = SerializerFactory.getInstance(contentType);
        if (factory != null) {
          // The new serializer becomes the delegate, so later stores pass through it.
          m_serializer = factory.newSerializer(m_queryRuntime, contentType);
          target(m_serializer);
        } else {
          // On an unknown type the error is reported and later output goes to NullOutputSequence.
          // With the serializer left null, configure does nothing and target falls back to the
          // direct path.
          m_queryRuntime.error(SerializationException.contentTypeUnknown(contentType.toString()));
          target(NullOutputSequence.getInstance());
          m_serializer = null;
        }
      }
    }
    return this;
  }

  /**
   * Configures the possibly active serializer with the given options.
   *
   * @param options Options used to configure the active serializer.
   * @throws TLException
   */
  public final void configure(InputSequence options) throws TLException {
    // An empty options sequence means the defaults; otherwise each option element (an element with
    // text, as in s:default-configuration) is passed on, typed as its registered option says.
    if (m_serializer != null && options.isEmpty()) {
      // An empty options sequence resets the serializer to its defaults.
      m_serializer.useDefaultOptions();
    } else if (m_serializer != null) {
      // Non-empty options are read item by item into this receiver; with no serializer, nothing is
      // read at all.
      InputUtility.exhaustSequence(options, new AbstractOutputSequence() {
        // Name of the last element seen; it is cleared once its option has been set, so text that
        // arrives later is not attached to it.
        private QName m_name;
        private final UnsyncStringBuffer m_text = new UnsyncStringBuffer();
        public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation, boolean complete) {
          // Only the element name is kept; other element details are ignored.
          m_name = name;
        }
        public void storeText(int nodeId, CharArrayReference text, int depth, boolean complete) throws TLException {
          // Text may arrive in several chunks, so it is collected until a chunk is marked
          // complete.
          m_text.append(text);
          if (complete && m_name != null) {
            // A name found in OPTIONS_TABLE is validated by its registered Option. If validation
            // returns a Boolean, an XSBoolean is passed on; otherwise the collected text is passed
            // as an XSString. An unknown name is passed with its own QName and a string value.
            QName option = XQueryOptions.OPTIONS_TABLE.find(m_name);
            Option registered = option == null ? null : OptionManager.OPTIONS.get(option.getUniqueId());
            Object value = registered == null ? null : registered.validateValueAndGet(m_queryRuntime, m_text);
            m_serializer.setOption(m_queryRuntime, option == null ? m_name : option,
                value instanceof Boolean ? XSBoolean.getBoolean((Boolean) value) : new XSString(m_text.toString()));
            m_name = null;
          }
          // Cleared on every complete chunk, even when no element name was pending, so stray text
          // does not leak into the next option.
          if (complete)
            m_text.clear();
        }
      }, 0);
    }
  }

  //-----------------------------------------------------------------------------------------------

  private final QueryRuntime m_queryRuntime;
  private final String m_expression;
  /**
   * Current serializer, or null when the content type is empty or unknown.
   */
  private Serializer m_serializer;
  /**
   * Content type of the current serializer, used to avoid creating the same serializer twice.
   */
  private CharArrayReference m_contentType;
}
