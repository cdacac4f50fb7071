package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;

/**
 * What child elements an element may hold, in which order. A state made by newContext() follows
 * the children of one element instance.
 */
public interface ContentModel
{
  /**
   * Each element instance needs its own state; accept and complete must be given a state made by
   * this same model.
   */
  ContentModelState newContext();

  /**
   * Moves the state past a child named name; after the call the state names the child's
   * declaration (getCurrentScope, null when it is to be looked up globally) and how it is
   * processed (0 strict, 1 skip, 2 lax). An unexpected child is reported to the context.
   */
  void accept(ValidationContext context, SchemaComponent component, ContentModelState state, QName name)
    throws TLException;

  /**
   * Reports content that ends before the model allows.
   */
  void complete(ValidationContext context, SchemaComponent component, ContentModelState state)
    throws TLException;
}
