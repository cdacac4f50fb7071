/*
 * Lists the global elements that can stand in for a named element. It resolves the head element,
 * then walks each candidate's chain of substitution heads looking for it.
 */
package com.drabenix.validation;

import com.drabenix.util.xml.QName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of validation documents: finds substitution groups among the global elements.
 */
public abstract class AbstractValidationDocument implements ValidationDocument
{
  public Iterator getSubstitutions(QName name)
  {
    List<SubstitutionGroup.Substitution> result = new ArrayList<>();
    Element head = getElement(name, null);

    if (head != null)
    {
      for (Iterator<SchemaComponent> i = getComponents(1, false); i.hasNext();)
      {
        SchemaComponent component = i.next();
        for (Element e = ((Element)component).getSubstitutionHead(); e != null; e = e.getSubstitutionHead())
        {
          // A match anywhere up the chain counts, so an element whose head itself substitutes for
          // head is included; the break adds each element once.
          if (e == head)
          {
            result.add(new SubstitutionGroup.Substitution((Element)component));
            break;
          }
        }
      }
    }
    return result.iterator();
  }
}
