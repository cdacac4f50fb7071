package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

/**
 *  Representation of a WSDL service within the system
 *  (<i>wsdl:service</i> elements are deployed as query functions).
 *  <br>
 *  See section 2.6 (Service) of <i>WSDL Specification 1.1</i>.
 */
public class ServiceDefinition
{
  /** the wsdl name associated with the service */
  private CharArrayReference m_serviceName;

  /**
   * Null until resolve runs; the getter returns this resolved form, not the raw name.
   */
  private QName m_serviceQName;

  /** the wsdl port referenced by the port ref of the function's service component */
  private CharArrayReference m_portName;

  /**
   * Null until resolve runs, or when no port name was given.
   */
  private QName m_portQName;

  /**
   *  Class constructor
   */
  public ServiceDefinition()
  {
  }

  /**
   *  Class constructor
   *  @param serviceName NC_Name or QName (depending on the contents of the service) associated with the service element
   *  @param portName wsdl <i>port</i> name
   */
  public ServiceDefinition(CharArrayReference serviceName, CharArrayReference portName)
  {
    m_serviceName = serviceName;
    m_portName = portName;
  }

  public void setServiceName(CharArrayReference serviceName)
  {
    m_serviceName = serviceName;
  }

  public QName getServiceName()
  {
    return m_serviceQName;
  }

  public void setPortName(CharArrayReference portName)
  {
    m_portName = portName;
  }

  public QName getPortName()
  {
    return m_portQName;
  }

  /**
   * Must run after the names are set; otherwise the getters return null. Both names use the same
   * namespace.
   */
  public void resolve(CharArrayReference namespace, QNameTable nameTable)
    throws TLException
  {
    m_serviceQName = (m_serviceName != null)
                   ? nameTable.get(namespace, m_serviceName) : null;

    m_portQName = (m_portName != null)
                ? nameTable.get(namespace, m_portName) : null;
  }
}
