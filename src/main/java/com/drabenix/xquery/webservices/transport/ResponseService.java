package com.drabenix.xquery.webservices.transport;

import com.drabenix.xquery.webservices.encoding.DecoderFactory;

/**
 * A WebService that decodes the response with the decoder factory given here.
 */
public interface ResponseService extends WebService
{
  /**
   * Set the <code>DecoderFactory</code>.
   * 
   * @param decoderFactory the <code>DecoderFactory</code>.
   */
  void setDecoderFactory(DecoderFactory decoderFactory);
}
