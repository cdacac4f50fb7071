/*
 * A SequenceType that also carries a message part's qualified name, a kind code saying whether the
 * part points at an element, a type or neither, and a data type QName; Message keeps these in
 * order and finds them by local name.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.ResolvableItemType;
import com.drabenix.xquery.compile.types.SequenceType;

public class NamedSequenceType
  extends SequenceType
{
  /**
   * These three codes are the only kinds the constructor's assertion accepts; any other value
   * fails it when assertions are enabled.
   */
  public static final int NONE    = 0;
  public static final int ELEMENT = 1;
  public static final int TYPE    = 2;

  private QName m_name;
  private int m_type;
  private QName m_dataType;


  /**
   * The ticket and occurrence count go to SequenceType first; dataType is stored unchecked and may
   * be null, and the alias is applied last through setAlias.
   */
  public NamedSequenceType(CharArrayReference alias,
                           QName name,
                           int type,
                           QName dataType,
                           ResolvableItemType ticket,
                           int occurs)
  {
    super(ticket, occurs);

    assert name != null :
      "NamedSequenceType::NamedSequenceType(): name is null";
    assert (ELEMENT == type) ||
           (TYPE == type) ||
           (NONE == type) :
      "NamedSequenceType::NamedSequenceType(): invalid part type";

    m_name     = name;
    m_dataType = dataType;
    m_type     = type;
    setAlias(alias);
  }

  public QName getName()
  {
    return m_name;
  }

  public int getType()
  {
    return m_type;
  }

  public QName getDataType()
  {
    return m_dataType;
  }

}
