package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import java.util.ArrayList;
import java.util.List;

/**
 *  Represents a WSDL message type as specified in section 2.3 (Messages) of
 *  the WSDL 1.1 specification.
 *  <p>
 *  Within a WSDL document the message parts are virtually represented as
 *  elements, the part's type is used to indicate whether the part identifies
 *  an element or a type (XMLSchema).</p>
 */
public class Message
{
  /**
   * Set once in the constructor and never changed.
   */
  private QName m_name;

  /** a list of NamedSequenceType parts */
  private List m_parts;

  /**
   *  Class constructor
   *  @param name the WSDL message's <i>name</i> attribute
   */
  public Message(QName name)
  {
    // verify that the name is not null
    assert name != null :
      "Message::Message(): name is null";

    m_name = name;
    m_parts = new ArrayList();
  }

  /**
   *  Returns the name specified by the <i>name</i> attribute of the WSDL message
   *  @return a query name
   */
  public QName getName()
  {
    return m_name;
  }

  /**
   *  Adds a part to the list of message parts (a SOAP body element).
   *  @param part a message part
   */
  public void add(NamedSequenceType part)
  {
    // Null parts are dropped, so getParts never holds null entries added through this method.
    if (part != null)
    {
      m_parts.add(part);
    }
  }

  /**
   *  Returns the list of message parts.
   *
   * @return a list of NamedSequenceType objects
   */
  public List getParts()
  {
    // m_parts is always set by the constructor and clear, so this branch does not run for the
    // shown code.
    if (m_parts == null)
    {
      m_parts = new ArrayList();
    }

    return m_parts;
  }

  /**
   *  Removes all message parts from m_parts.
   */
  public void clear()
  {
    // Replaces the list rather than emptying it, so a list fetched earlier by getParts keeps its
    // contents; sortParameters relies on this.
    m_parts = new ArrayList();
  }

  /**
   *  Gets the message part names.
   *
   * @return a list of QName objects
   */
  public List getPartNames()
  {
    List names = new ArrayList();
    int count = m_parts.size();

    for (int index = 0; index < count; index++)
    {
      NamedSequenceType part = (NamedSequenceType)m_parts.get(index);
      // A null part yields a null name, keeping positions aligned with getParts.
      QName partName = (part != null) ? part.getName() : null;
      names.add(partName);
    }

    return names;
  }

  public final NamedSequenceType find(CharArrayReference name)
  {
    NamedSequenceType type = null;

    if (m_parts != null)
    {
      int count = m_parts.size();

      // Stops at the first part whose local name matches; later parts with the same local name are
      // never returned.
      for (int index = 0; type == null && index < count; index++)
      {
        NamedSequenceType temp = (NamedSequenceType)m_parts.get(index);

        if (temp.getName().getLocalName().equals(name))
        {
          type = temp;
        }
      }
    }

    return type;
  }
}
