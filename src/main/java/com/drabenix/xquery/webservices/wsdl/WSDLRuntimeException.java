/*
 * Carries a WSDLException as the cause of an unchecked exception; getOriginator casts the cause
 * back.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.validation.exception.WSDLException;

public class WSDLRuntimeException extends RuntimeException {
   public WSDLRuntimeException(WSDLException originator) {
      super(originator);
   }

   public final WSDLException getOriginator() {
      return (WSDLException)getCause();
   }
}
