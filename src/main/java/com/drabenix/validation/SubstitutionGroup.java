package com.drabenix.validation;

import com.drabenix.util.xml.QName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The elements that may stand for a head element: every global element whose substitution group
 * affiliation leads to the head.
 */
public class SubstitutionGroup
{
  /**
   * Stored by the constructor; not read by any method here.
   */
  private final Element m_head;
  private final List<Substitution> m_substitutions = new ArrayList<>();

  public SubstitutionGroup(Element head)
  {
    m_head = head;
  }

  /**
   * Members keep the order they were added in. Adding the same element twice gives two members.
   */
  public final void add(Element element)
  {
    m_substitutions.add(new Substitution(element));
  }

  /**
   * Iterates the live list, so a member added during iteration makes the iterator fail.
   */
  public final Iterator<Substitution> iterator()
  {
    return m_substitutions.iterator();
  }

  /**
   * One member of the group.
   */
  public static class Substitution
  {
    private final Element m_element;

    public Substitution(Element element)
    {
      m_element = element;
    }

    public final QName getName()
    {
      return m_element.getName();
    }

    public final Element getElement()
    {
      return m_element;
    }
  }
}
