/*
 * Allows no child elements: every child is reported as unexpected, and the end of content needs no
 * check because nothing can have been accepted.
 */
package com.drabenix.validation.model;

import com.drabenix.error.TLException;
import com.drabenix.validation.ContentModel;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.util.xml.QName;

/**
 * No children at all.
 */
public final class EmptyContentModel implements ContentModel
{
  private static final EmptyContentModel INSTANCE = new EmptyContentModel();

  public static EmptyContentModel getInstance()
  {
    return INSTANCE;
  }

  public ContentModelState newContext()
  {
    return new ContentModelState(null);
  }

  public void accept(ValidationContext context, SchemaComponent component, ContentModelState state, QName name)
    throws TLException
  {
    // The scope is set before the error because context.error may throw; 2 is the value
    // AnyContentModel documents as lax, so the stray child is still processed laxly.
    state.setCurrentScope(null, 2);
    context.error(ValidationConstraint.unexpectedElement(name.toString(), String.valueOf(component)));
  }

  public void complete(ValidationContext context, SchemaComponent component, ContentModelState state)
  {
  }

  private EmptyContentModel()
  {
  }
}
