package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A WSDL binding: its name, the port type it implements, and its operations keyed by name.
 */
public class Binding
{
  private final QName m_name;
  private final QName m_type;
  private BindingExtension m_extension;
  private final Map m_operations;

  public Binding(QName bindingName, QName typeName)
  {
    // Name and type are fixed at construction and checked only when assertions are enabled.
    assert bindingName != null :
      "Binding::Binding(): name is null";
    assert typeName != null :
      "Binding::Binding(): type is null";
    m_name = bindingName;
    m_type = typeName;
    m_operations = new HashMap();
  }

  public void setBindingExtension(BindingExtension extension)
  {
    m_extension = extension;
  }

  public BindingExtension getBindingExtension()
  {
    return m_extension;
  }

  public void addOperation(Operation mo)
  {
    // Null operations are ignored; a second operation with the same composite key replaces the
    // first.
    if (mo != null)
    {
      /*
       *  The composite key includes the input name, so overloaded
       *  operations with the same name are kept apart.
       */
      CharArrayReference compositeKey = mo.createKey(true);
      m_operations.put(compositeKey, mo);
    }
  }

  public Collection getOperations()
  {
    return m_operations.values();
  }

  /**
   * Matches on either key form, so an operation with an input name is found even if it was stored
   * under the bare name.
   */
  public boolean contains(Operation operation)
  {
    CharArrayReference compositeKey = operation.createKey(true);

    return m_operations.containsKey(compositeKey) ||
      m_operations.containsKey(operation.createKey(false));
  }

  /**
   * Tries the exact "name[input]" key first so overloads resolve precisely, then falls back to the
   * bare name.
   */
  public Operation getCorrespondingOperation(Operation operation)
  {
    Operation o = null;

    CharArrayReference compositeKey = operation.createKey(true);
    o = (Operation)m_operations.get(compositeKey);

    if (o == null)
    {
      /*
       * The binding does not require an operation to provide an
       * input message name. Therefore, we will try to match it to
       * the port type's operation with the name provided in
       * the Operation instance.
       */
      CharArrayReference simpleKey = operation.createKey(false);
      o = (Operation)m_operations.get(simpleKey);
    }

    return o;
  }

  public QName getName()
  {
    return m_name;
  }

  public QName getType()
  {
    return m_type;
  }
}
