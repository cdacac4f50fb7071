package com.drabenix.validation;

import com.drabenix.xml.io.PropertySet;

/**
 * The annotation of an element: its type, the typed value of simple content, whether it is
 * nilled, and the properties of the source it came from.
 */
public class ElementAnnotation extends TypeAnnotation
{
  private boolean m_isNilled;
  private PropertySet m_propertySet;

  public ElementAnnotation()
  {
  }

  /**
   * The property set is shared with annotation, not duplicated.
   */
  public ElementAnnotation(ElementAnnotation annotation)
  {
    super(annotation);
    m_isNilled = annotation.m_isNilled;
    m_propertySet = annotation.m_propertySet;
  }

  public void reset()
  {
    // Clears the nilled flag and property set so a reused annotation carries nothing from the
    // previous element.
    super.reset();
    m_isNilled = false;
    m_propertySet = null;
  }

  public TypeAnnotation copy()
  {
    return new ElementAnnotation(this);
  }

  /**
   * Makes this annotation hold the same data as annotation.
   */
  public final void copy(ElementAnnotation annotation)
  {
    // The property set is shared with annotation, as in the copy constructor.
    m_schemaType = annotation.m_schemaType;
    m_typedValue = annotation.m_typedValue;
    m_isNilled = annotation.m_isNilled;
    m_propertySet = annotation.m_propertySet;
  }

  public final boolean isNilled()
  {
    return m_isNilled;
  }

  public final void setNilled(boolean isNilled)
  {
    m_isNilled = isNilled;
  }

  public final PropertySet getPropertySet()
  {
    return m_propertySet;
  }

  public final void setPropertySet(PropertySet propertySet)
  {
    m_propertySet = propertySet;
  }
}
