package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.ValidationConstraint;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes a type allows: declared attribute uses (some required) and an optional
 * wildcard. Attributes seen on an instance are recorded by their index in a BitVector, so that
 * checkIsComplete can report missing required ones.
 */
public class AttributeModel
{
  private final String m_owner;
  private final List<Attribute> m_attributes = new ArrayList<>();
  private final List<Boolean> m_required = new ArrayList<>();
  private Wildcard m_wildcard;

  public AttributeModel(String owner)
  {
    m_owner = owner;
  }

  /**
   * Adds a use of attribute; a later use of the same name replaces an earlier one.
   */
  public final void add(Attribute attribute, boolean isRequired)
  {
    int index = indexOf(attribute.getName());

    if (index < 0)
    {
      m_attributes.add(attribute);
      m_required.add(isRequired);
    }
    else
    {
      m_attributes.set(index, attribute);
      m_required.set(index, isRequired);
    }
  }

  /**
   * Removes the use of the attribute named name, if any (a use prohibited by a restriction).
   */
  public final void remove(QName name)
  {
    int index = indexOf(name);

    if (index >= 0)
    {
      m_attributes.remove(index);
      m_required.remove(index);
    }
  }

  /**
   * Adds every use and the wildcard of model.
   */
  public final void addAll(AttributeModel model)
  {
    for (int i = 0; i < model.m_attributes.size(); i++)
    {
      add(model.m_attributes.get(i), model.m_required.get(i));
    }
    if (model.m_wildcard != null)
    {
      m_wildcard = model.m_wildcard;
    }
  }

  public final void setWildcard(Wildcard wildcard)
  {
    m_wildcard = wildcard;
  }

  public final Attribute[] getAttributes()
  {
    return m_attributes.toArray(new Attribute[m_attributes.size()]);
  }

  private int indexOf(QName name)
  {
    String key = Wildcard.key(name);

    for (int i = 0; i < m_attributes.size(); i++)
    {
      if (Wildcard.key(m_attributes.get(i).getName()).equals(key))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Validates an attribute named name with value: against its use, else the wildcard. The
   * annotation gets the attribute's type and typed value.
   */
  public final void validate(ValidationContext context, ValidationDocument document, QName name, Object value,
                             BitVector existence, TypeAnnotation annotation) throws TLException
  {
    Attribute attribute = find(context, document, name, existence, annotation);

    if (attribute != null)
    {
      String text = value == null ? "" : value.toString();
      attribute.validateSemantics(context, text, annotation);
      if (attribute.getFixedValue() != null && !attribute.getFixedValue().equals(text.trim()))
      {
        context.error(ValidationConstraint.facetViolation(text, "fixed", attribute.toString()));
      }
    }
  }

  /**
   * Like validate, for an attribute whose value is not known yet: only its name is checked and
   * the annotation gets its declared type.
   */
  public final void validateNoValue(ValidationContext context, ValidationDocument document, QName name,
                                    BitVector existence, TypeAnnotation annotation) throws TLException
  {
    Attribute attribute = find(context, document, name, existence, annotation);

    if (attribute != null)
    {
      annotation.setSchemaType(attribute.getBase());
    }
  }

  private Attribute find(ValidationContext context, ValidationDocument document, QName name,
                         BitVector existence, TypeAnnotation annotation) throws TLException
  {
    int index = indexOf(name);

    if (index >= 0)
    {
      existence.set(index);
      return m_attributes.get(index);
    }
    if (m_wildcard != null && m_wildcard.allows(name))
    {
      Attribute global = m_wildcard.getProcessContents() == 1 ? null : document.getAttribute(name, null);
      if (global == null)
      {
        if (m_wildcard.getProcessContents() == 0)
        {
          context.error(ValidationConstraint.unknownAttribute(name.toString(), m_owner));
        }
        annotation.setSchemaType(BasicTypes.XDT_UNTYPED_ATOMIC);
      }
      return global;
    }
    context.error(ValidationConstraint.unknownAttribute(name.toString(), m_owner));
    return null;
  }

  /**
   * Reports each required attribute missing from existence.
   */
  public final void checkIsComplete(ValidationContext context, BitVector existence) throws TLException
  {
    for (int i = 0; i < m_attributes.size(); i++)
    {
      if (m_required.get(i) && !existence.test(i))
      {
        context.error(ValidationConstraint.missingAttribute(m_attributes.get(i).getName().toString(), m_owner));
      }
    }
  }
}
