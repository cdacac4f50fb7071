package com.drabenix.xquery.module.builtin.general;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.module.custom.RedirectOutputSequence;
import com.drabenix.xquery.serialize.SerializationException;
import com.drabenix.xquery.serialize.Serializer;
import com.drabenix.xquery.serialize.SerializerFactory;

/**
 * Output sequence used by the <code>fn:serialize</code> function.
 *
 */
class SerializingOutputSequence extends DelegatingOutputSequence implements RedirectOutputSequence {

  /**
   * No delegate is set yet; target or setContentType supplies one before output flows.
   */
  SerializingOutputSequence(QueryRuntime queryRuntime, String expression) {
    super(null);
    m_queryRuntime = queryRuntime;
    m_expression = expression;
  }

  //-----------------------------------------------------------------------------------------------

  public void target(OutputSequence result, int targetDepth) throws TLException {
    // With an active serializer, the final destination is handed to the serializer and this
    // sequence keeps delegating to it.
    if (m_serializer != null) {
      m_serializer.target(result, targetDepth);
    } else {
      if (targetDepth > 0) {
        // A positive depth wraps the result in a decorator carrying that depth.
        target(new OutputSequenceDecorator(result, targetDepth));
      } else {
        target(result);
      }
    }
  }

  public SerializingOutputSequence setContentType(XSString contentType) throws TLException {
    if (contentType.isEmpty()) {
      // An empty content type drops the serializer, so later target calls delegate straight to the
      // result.
      m_serializer = null;
    } else {
      // A repeat of the same content type keeps the existing serializer and its configuration.
      if (m_contentType == null || !m_contentType.equals(contentType)) {
        // Stored as a copy, so later changes to the caller's string do not affect the comparison.
        m_contentType = contentType.copy(true);
        SerializerFactory factory = SerializerFactory.getInstance(contentType);
        if (factory != null) {
          m_serializer = factory.newSerializer(m_queryRuntime, contentType);
          target(m_serializer);
        } else {
          m_queryRuntime.error(SerializationException.contentTypeUnknown(contentType.toString()));
          // After an unknown content type, output is redirected to a null sequence and discarded.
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
    // Only an empty options sequence does anything; non-empty options are ignored here.
    if (m_serializer != null && options.isEmpty()) {
      m_serializer.useDefaultOptions();
    }
  }

  //-----------------------------------------------------------------------------------------------

  private final QueryRuntime m_queryRuntime;
  private final String m_expression;
  private Serializer m_serializer;
  private CharArrayReference m_contentType;
}
