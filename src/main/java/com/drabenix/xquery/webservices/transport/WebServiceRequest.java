package com.drabenix.xquery.webservices.transport;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ClassInfo;

/**
 * The per-call state returned by WebService.begin and passed to its later calls.
 */
public interface WebServiceRequest
{
  /**
   * <code>WebServiceRequest</code> class info.
   */
  public static final ClassInfo CLASS =
    new ClassInfo(WebServiceRequest.class);
    
  /**
   * Set the HTTP header field.
   * 
   * @param name the header name.
   * @param value the full field value.
   * 
   * @exception TLException thrown if unable to set HTTP header field.
   */
  void setHeader(CharArrayReference name, CharArrayReference value)
    throws TLException;
}
