package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  <p>This class provides storage for port type information. After resolution
 *  of all port types the actual web service definition can be generated.</p>
 *  <p>See section 2.4 of (Port Types) <i>WSDL Specification 1.1</i> which defines
 *  a port type is an abstract set of operations supported by one or more
 *  endpoints.</p>
 */
public class PortType
{
  /** a query name identifying the port type (wsdl:name=name) */
  private QName m_name;

  /**
   * The list of operations (before associating them with a binding,
   * they represent the abstract definition of the port).
   */
  private List m_operations;

  /** a map of operations */
  private Map m_operationsMap;

  /**
   * The name is the port type's identity for equals.
   */
  public PortType(QName name)
  {
    // the name should not be null
    assert name != null :
      "PortType::PortType(): name is null.";

    m_name = name;
    m_operations = new ArrayList();
    m_operationsMap = new HashMap();
  }

  public QName getName()
  {
    return m_name;
  }

  /**
   * Add an operation to this port type.
   *
   * @param op The operation to add.
   */
  public void add(Operation op)
  {
    if (op != null)
    {
      m_operations.add(op);
      // Keyed only by the composite key; the list keeps every operation even when a later one
      // replaces a map entry with the same key.
      m_operationsMap.put(op.createKey(true), op);
    }
  }

  /**
   * This method will try to find the corresponding operation which can
   * be applied to this port type.
   *
   * @param operation The operation to look for.
   * @return The the operation if a corresponding operation can be found.
   * This method will return null if no corresponding operation can be found
   * in this port.
   */
  public Operation getCorrespondingOperation(Operation operation)
  {
    Operation o = null;

    CharArrayReference compositeKey = operation.createKey(true);
    // Exact overload match first; then the bare-name key, which only finds entries stored without
    // an input name.
    o = (Operation)m_operationsMap.get(compositeKey);

    if (o == null)
    {
      CharArrayReference simpleKey = operation.createKey(false);
      o = (Operation)m_operationsMap.get(simpleKey);
    }

    return o;
  }

  /**
   *  Returns a list of operations associated with the port type.
   *  @return a list of operations
   */
  public List getOperations()
  {
    // Returns the live list; changes to it do not update the lookup map.
    return m_operations;
  }

  /**
   *  Method determines if the specified port type is the same as the current port type.
   *  @return a boolean indicating equality
   */
  public boolean equals(Object obj)
  {
    // Equal when the names are equal; hashCode is not overridden.
    boolean isT = false;
    // verify that the argument is not null

    if (obj instanceof PortType)
    {
      PortType pt = (PortType)obj;
      isT = m_name.equals(pt.m_name);
    }

    return isT;
  }
}
