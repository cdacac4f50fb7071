/*
 * Declares the protocol hook that a Binding holds through setBindingExtension: one method checks
 * whether an operation under a given binding style is supported, the other builds a WebService for
 * it.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.transport.WebService;

  /**
   *  An interface used to represent the protocol extensions
   *  used by the binding elements.
   */
  public interface BindingExtension
  {
    /**
     * Takes the same four arguments as compile, so the same runtime, style, binding and operation
     * can be checked and then compiled.
     */
    public boolean isCompatible(QueryRuntime runtime,
                                CharArrayReference bindingStyle,
                                Binding binding,
                                Operation operation);
    /**
     * Unlike isCompatible, this is declared to throw TLException, so failures while building the
     * WebService reach the caller.
     */
    public WebService compile(QueryRuntime runtime,
                              CharArrayReference bindingStyle,
                              Binding binding,
                              Operation operation)
      throws TLException;
  }
