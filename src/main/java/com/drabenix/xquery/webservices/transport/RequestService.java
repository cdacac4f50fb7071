package com.drabenix.xquery.webservices.transport;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.webservices.encoding.EncoderFactory;

/**
 * A WebService that encodes the outgoing request and can set HTTP header fields on it.
 */
public interface RequestService extends WebService
{
  /**
   * Set the <code>EncoderFactory</code>.
   *
   * @param encoderFactory the <code>EncoderFactory</code>.
   */
  void setEncoderFactory(EncoderFactory encoderFactory);
  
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
