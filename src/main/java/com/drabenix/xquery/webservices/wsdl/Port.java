/*
 * Holds a WSDL port's name and the QName of the binding it uses, neither checked for null; the
 * address is set separately and stays null until setAddress is called.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

public class Port
{
  private QName m_name;
  private QName m_binding;
  private CharArrayReference m_address;

  public Port(QName name, QName binding)
  {
    m_name = name;
    m_binding = binding;
  }

  public QName getName()
  {
    return m_name;
  }

  public QName getBinding()
  {
    return m_binding;
  }

  public void setAddress(CharArrayReference address)
  {
    m_address = address;
  }

  public CharArrayReference getAddress()
  {
    return m_address;
  }
}
