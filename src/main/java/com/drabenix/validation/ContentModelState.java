package com.drabenix.validation;

/**
 * The progress of a content model through the children of one element: the declaration of the
 * last child and its processing model (0 strict, 1 skip, 2 lax), plus the model's own data.
 */
public class ContentModelState
{
  private SchemaComponent m_currentScope;
  private int m_processingModel;
  private Object m_data;

  public ContentModelState(Object data)
  {
    m_data = data;
  }

  public final SchemaComponent getCurrentScope()
  {
    return m_currentScope;
  }

  public final int getProcessingModel()
  {
    return m_processingModel;
  }

  /**
   * Scope and processing model are always set together, so a processing model never stays behind
   * from an earlier child.
   */
  public final void setCurrentScope(SchemaComponent currentScope, int processingModel)
  {
    m_currentScope = currentScope;
    m_processingModel = processingModel;
  }

  public final Object getData()
  {
    return m_data;
  }

  public final void setData(Object data)
  {
    m_data = data;
  }
}
