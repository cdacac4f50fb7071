package com.drabenix.validation;

import com.drabenix.util.xml.QName;

/**
 * An attribute declaration (class id 2); its base is its simple type.
 */
public class Attribute extends SchemaComponent
{
  private String m_fixedValue;
  private String m_defaultValue;

  public Attribute(QName name, SchemaComponent type)
  {
    super(name, type);
  }

  /**
   * A declaration of type xs:anySimpleType until a base is set.
   */
  public Attribute(QName name)
  {
    this(name, BasicTypes.XS_ANY_SIMPLE_TYPE);
  }

  public int getClassId()
  {
    // getComponents matches this number against its kind argument.
    return 2;
  }

  public int getBasicType()
  {
    // With a base set, the basic type follows the base. Otherwise it is the stored m_basicType.
    return m_base != null ? m_base.getBasicType() : m_basicType;
  }

  public final String getFixedValue()
  {
    return m_fixedValue;
  }

  public final String getDefaultValue()
  {
    return m_defaultValue;
  }

  /**
   * Both values are replaced on every call. null means no constraint of that kind.
   */
  public final void setValueConstraint(String defaultValue, String fixedValue)
  {
    m_defaultValue = defaultValue;
    m_fixedValue = fixedValue;
  }
}
