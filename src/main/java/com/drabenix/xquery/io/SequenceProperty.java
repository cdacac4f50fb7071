/*
 * Pairs a qualified name with an item type, both required and fixed at construction. toString
 * shows the type by looking up its basic type id in DataTypes.NAMES, so that id must index into
 * that array.
 */
package com.drabenix.xquery.io;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.ItemType;

public class SequenceProperty
{
  private final QName m_name;
  private final ItemType m_type;

  public SequenceProperty(QName name, ItemType type)
  {
    assert(name != null);
    assert(type != null);

    m_name = name;
    m_type = type;
  }

  public final QName getName()
  {
    return(m_name);
  }

  public final ItemType getType()
  {
    return(m_type);
  }

  public final String toString()
  {
    StringBuffer buffer = new StringBuffer();

    buffer.append("name[").append(m_name).append("]");
    buffer.append(", type[").append(DataTypes.NAMES[m_type.getBasicType()]).append("]");

    return(buffer.toString());
  }
}
