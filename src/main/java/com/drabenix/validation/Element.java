package com.drabenix.validation;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.model.ParticleModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An element declaration (class id 1); its base is its type. Content and attribute models are
 * the type's unless the declaration sets its own.
 */
public class Element extends SchemaComponent
{
  private final List<Element> m_substitutes = new ArrayList<>();
  private Element m_substitutionHead;
  private String m_fixedValue;
  private String m_defaultValue;
  private List<IdentityConstraint> m_constraints;

  public Element(QName name, SchemaComponent type)
  {
    super(name, type);
  }

  /**
   * A declaration of type xs:anyType until a base is set.
   */
  public Element(QName name)
  {
    this(name, BasicTypes.XS_ANY_TYPE);
  }

  public int getClassId()
  {
    return 1;
  }

  public boolean testOption(int option)
  {
    // Only the content options (list, text, mixed, simple content) fall through to the type;
    // nillable, abstract and the other flags come from the declaration alone.
    return super.testOption(option)
      || ((option & CONTENT_OPTIONS) != 0 && m_base != null && m_base.testOption(option));
  }

  public int getBasicType()
  {
    // The basic type is read from the type on every call, so a base set later shows at once;
    // m_basicType serves only without a base.
    return m_base != null ? m_base.getBasicType() : m_basicType;
  }

  public ContentModel getContentModel()
  {
    // A model set on the declaration overrides the type's; with neither, the result is null.
    return m_contentModel != null || m_base == null ? m_contentModel : m_base.getContentModel();
  }

  public AttributeModel getAttributeModel()
  {
    return m_attributeModel != null || m_base == null ? m_attributeModel : m_base.getAttributeModel();
  }

  /**
   * The particle model the declaration itself holds, or null.
   */
  public final ParticleModel getParticleModel()
  {
    return m_contentModel instanceof ParticleModel ? (ParticleModel)m_contentModel : null;
  }

  public final boolean isNillable()
  {
    return testOption(NILLABLE);
  }

  public final void setIsNillable(boolean isNillable)
  {
    setOption(NILLABLE, isNillable);
  }

  public final boolean isAbstract()
  {
    return testOption(ABSTRACT);
  }

  /**
   * Makes the declaration accept any attribute, used for undeclared elements validated laxly.
   */
  public final void makePermissive()
  {
    setOption(PERMISSIVE, true);
  }

  /**
   * The identity constraints of the declaration, or null when it has none.
   */
  public final Iterator getConstraints()
  {
    // Callers must test for null rather than an empty iterator, since no list exists before the
    // first addConstraint.
    return m_constraints != null ? m_constraints.iterator() : null;
  }

  public final void addConstraint(IdentityConstraint constraint)
  {
    if (m_constraints == null)
    {
      m_constraints = new ArrayList<>();
    }
    m_constraints.add(constraint);
  }

  public final Element getSubstitutionHead()
  {
    return m_substitutionHead;
  }

  public final void setSubstitutionHead(Element head)
  {
    m_substitutionHead = head;
  }

  /**
   * The global elements that may appear in place of this one (its substitution group).
   */
  public final List<Element> getSubstitutes()
  {
    // The list itself is returned, so additions by callers change this declaration's substitution
    // group.
    return m_substitutes;
  }

  public final void setValueConstraint(String defaultValue, String fixedValue)
  {
    m_defaultValue = defaultValue;
    m_fixedValue = fixedValue;
  }
}
