/*
 * Forwards each WebService call unchanged to one target service and returns whatever the target
 * returns from begin. The target lives in a single field: the constructor sets it through
 * target(), and target() can replace it later, so every call after a swap goes to the new service.
 * getWebService returns the current target.
 */
package com.drabenix.xquery.webservices.transport;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.ResultSequence;

import java.util.Collection;

/**
 * <code>WebService</code> that forwards every call to a target
 * <code>WebService</code>.
 */
public class DelegatingWebService implements WebService
{
  /**
   * The only state here, read by every forwarding method and written only by target().
   */
  private WebService m_webService;

  /**
   * Sets the field through target(), so a subclass that overrides target() also sees the first
   * value.
   */
  public DelegatingWebService(WebService webService)
  {
    target(webService);
  }

  /**
   * The raw Collection parameter has the same erasure as the interface's Collection<Monitor>, so
   * this method still implements begin.
   */
  public WebServiceRequest begin(QueryRuntime queryRuntime,
                                 WebServiceRequest inheritedRequest,
                                 Collection monitors)
       throws TLException
  {
    return m_webService.begin(queryRuntime, inheritedRequest, monitors);
  }

  public void bind(WebServiceRequest request, QName name, InputSequence value)
       throws TLException
  {
    m_webService.bind(request, name, value);
  }

  public void bind(WebServiceRequest request, QName name, TypedValue value)
       throws TLException
  {
    m_webService.bind(request, name, value);
  }

  public void execute(WebServiceRequest request, ResultSequence result)
       throws TLException
  {
    m_webService.execute(request, result);
  }

  public void end(WebServiceRequest request)
  {
    m_webService.end(request);
  }

  public void onEnterQuery()
  {
    m_webService.onEnterQuery();
  }

  public void onExitQuery()
  {
    m_webService.onExitQuery();
  }

  public final WebService getWebService()
  {
    return m_webService;
  }

  /**
   * Unlike getWebService this is not final, so subclasses can change how a new target is set.
   */
  public void target(WebService webService)
  {
    m_webService = webService;
  }
}
