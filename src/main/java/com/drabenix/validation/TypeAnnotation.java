package com.drabenix.validation;

import com.drabenix.xml.types.TypedValue;

/**
 * The type a validated attribute or text node was given: its schema type and typed value.
 * Annotations are reused: reset() clears them before the next node.
 */
public class TypeAnnotation
{
  protected SchemaComponent m_schemaType;
  protected TypedValue m_typedValue;

  public TypeAnnotation()
  {
  }

  /**
   * Copies the references only, so both annotations share the same TypedValue object.
   */
  public TypeAnnotation(TypeAnnotation annotation)
  {
    m_schemaType = annotation.m_schemaType;
    m_typedValue = annotation.m_typedValue;
  }

  /**
   * Must run before the annotation is reused, or the previous node's type and value carry over to
   * the next one.
   */
  public void reset()
  {
    m_schemaType = null;
    m_typedValue = null;
  }

  /**
   * A new annotation holding the same type and value.
   */
  public TypeAnnotation copy()
  {
    return new TypeAnnotation(this);
  }

  public final SchemaComponent getSchemaType()
  {
    return m_schemaType;
  }

  public final void setSchemaType(SchemaComponent schemaType)
  {
    m_schemaType = schemaType;
  }

  public final TypedValue getTypedValue()
  {
    return m_typedValue;
  }

  public final void setTypedValue(TypedValue typedValue)
  {
    m_typedValue = typedValue;
  }

  /**
   * The basic type id of the schema type; 4 (untypedAtomic) when there is none.
   */
  public final int getBasicType()
  {
    // A reset annotation still answers, so callers need no null check on the schema type.
    return m_schemaType != null ? m_schemaType.getBasicType() : 4;
  }
}
