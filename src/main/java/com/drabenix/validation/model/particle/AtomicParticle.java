package com.drabenix.validation.model.particle;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.Element;
import com.drabenix.validation.Wildcard;

/**
 * An element particle: matches the element's name, or a member of its substitution group.
 */
public class AtomicParticle extends Particle
{
  private final QName m_name;
  private final Element m_element;

  public AtomicParticle(QName name, Element element)
  {
    m_name = name;
    m_element = element;
  }

  public int getClassId()
  {
    return 2;
  }

  public final QName getName()
  {
    return m_name;
  }

  public final Element getElement()
  {
    return m_element;
  }

  /**
   * The declaration matching an element named key ("{namespace}local"), or null.
   */
  public final Element match(String key)
  {
    // An abstract declaration never matches, even by its own name. Its own name is tested before
    // any substitute.
    if (Wildcard.key(m_name).equals(key) && !m_element.isAbstract())
    {
      return m_element;
    }
    // The first non-abstract substitute with the key wins, in the order getSubstitutes gives them.
    for (Element substitute : m_element.getSubstitutes())
    {
      if (Wildcard.key(substitute.getName()).equals(key) && !substitute.isAbstract())
      {
        return substitute;
      }
    }
    return null;
  }
}
