package com.drabenix.validation;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.model.ParticleModel;

/**
 * A complex type (class id 3): a content model for its children, an attribute model, and for
 * simple content the simple type its text must have.
 */
public class ComplexType extends SchemaComponent
{
  private SchemaComponent m_simpleContentType;

  /**
   * An anonymous type restricting xs:anyType, whose models are set afterwards.
   */
  public ComplexType()
  {
    this(null, BasicTypes.XS_ANY_TYPE);
    setOption(ANONYMOUS, true);
  }

  public ComplexType(QName name, SchemaComponent base)
  {
    super(name, base);
    // Without a base the basic type is 1, not the 0 the superclass constructor sets.
    m_basicType = base != null ? base.getBasicType() : 1;
  }

  public int getClassId()
  {
    return 3;
  }

  public final void setIsAnonymous(boolean isAnonymous)
  {
    setOption(ANONYMOUS, isAnonymous);
  }

  public final ParticleModel getParticleModel()
  {
    return m_contentModel instanceof ParticleModel ? (ParticleModel)m_contentModel : null;
  }

  public SchemaComponent getSimpleContentType()
  {
    return m_simpleContentType;
  }

  /**
   * Gives the type simple content of simpleType (null for complex content); the basic type
   * follows it.
   */
  public final void setSimpleContentType(SchemaComponent simpleType)
  {
    m_simpleContentType = simpleType;
    // Simple content and mixed both allow text, so TEXT is recomputed from both here and in
    // setMixed; clearing one keeps TEXT while the other still holds.
    setOption(SIMPLE_CONTENT, simpleType != null);
    setOption(TEXT, simpleType != null || isMixed());
    if (simpleType != null)
    {
      // Clearing simple content leaves the basic type as it was.
      m_basicType = simpleType.getBasicType();
    }
  }

  public final void setMixed(boolean isMixed)
  {
    setOption(MIXED, isMixed);
    setOption(TEXT, isMixed || m_simpleContentType != null);
  }
}
