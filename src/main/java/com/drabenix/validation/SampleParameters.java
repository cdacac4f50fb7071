package com.drabenix.validation;

import com.drabenix.xml.parser.ParserContext;

/**
 * How samples of schema components are generated: the context they are made for and how deep
 * nested element declarations are followed, so recursive types end.
 */
public class SampleParameters
{
  private final ParserContext m_context;
  /**
   * Past 8 nested element declarations, elements are written without content.
   */
  private int m_maximumDepth = 8;

  public SampleParameters(ParserContext context)
  {
    m_context = context;
  }

  public final ParserContext getContext()
  {
    return m_context;
  }

  public final int getMaximumDepth()
  {
    return m_maximumDepth;
  }
}
