package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * A text model factory that handles general text and creates
 * the default text model for it.
 * 
 */
public class EnhancedTextModelFactory extends PlainTextModelFactory
{
  /**
   * The singleton instance of this factory
   */
  private static final EnhancedTextModelFactory INSTANCE = new EnhancedTextModelFactory();

  /**
   * Prevent direct construction to enforce single instance
   */
  private EnhancedTextModelFactory()
  {
  }

  /**
   * Only a few leading bytes need to be inspected
   */
  @Override
  public int getMaximumInspectedBytes()
  {
    // Only four leading bytes are inspected before a decision is made.
    return 4;
  }

  /** {@inheritDoc} */
  @SuppressWarnings("exports")
  @Override
  protected boolean handlesGeneralText()
  {
    return true;
  }

  /** {@inheritDoc} */
  @SuppressWarnings("exports")
  @Override
  public TextModel newInstance(QueryRuntime runtime, Object payload)
  {
    // A new model is created on each call, so separate inputs do not share model state.
    return new DefaultTextModel();
  }

  /** {@inheritDoc} */
  @SuppressWarnings("exports")
  @Override
  protected Reader apply(QueryRuntime runtime, PropertyAccessor property, 
                         PushbackInputStream stream, String byteOrderEncoding,
                         Object[] payload)
    throws IOException
  {
    // The payload is ignored here; the reader is chosen by the default method from
    // the byte order encoding.
    return getReaderByDefaultMethod(property, byteOrderEncoding, stream);
  }

  /**
   * Access the singleton instance.
   */
  @SuppressWarnings("exports")
  public static EnhancedTextModelFactory getInstance()
  {
    return INSTANCE;
  }
}
