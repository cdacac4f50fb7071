/*
 * Accepts every child element and never reports incomplete content, only handing each child its
 * processing model through the state.
 */
package com.drabenix.validation.model;

import com.drabenix.validation.ContentModel;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.util.xml.QName;

/**
 * Any children, each processed by the model's processing model (0 strict, 1 skip, 2 lax)
 * against the global declarations.
 */
public final class AnyContentModel implements ContentModel
{
  /**
   * There is one shared instance per processing model, indexed by its value; getInstance with a
   * value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
   */
  private static final AnyContentModel[] INSTANCES = { new AnyContentModel(0), new AnyContentModel(1), new AnyContentModel(2) };

  private final int m_processingModel;

  private AnyContentModel(int processingModel)
  {
    m_processingModel = processingModel;
  }

  public static AnyContentModel getInstance(int processingModel)
  {
    return INSTANCES[processingModel];
  }

  public ContentModelState newContext()
  {
    // No automaton or counts are needed, so the state carries no data.
    return new ContentModelState(null);
  }

  public void accept(ValidationContext context, SchemaComponent component, ContentModelState state, QName name)
  {
    // A null scope leaves each child to be handled under this processing model instead of under a
    // declaration.
    state.setCurrentScope(null, m_processingModel);
  }

  public void complete(ValidationContext context, SchemaComponent component, ContentModelState state)
  {
  }
}
