/*
 * Singleton GeneralRedirection that is built with GeneralFunctions.ASSTRING, which is the method
 * that fn:string#1 calls are tied to.
 */
package com.drabenix.xquery.module.builtin.general;

import com.drabenix.xquery.module.custom.GeneralRedirection;

/**
 * Compositional optimization for the <code>fn:string#1</code> function.
 *
 */
public class StringComposer extends GeneralRedirection {

  public static StringComposer getInstance() {
    return INSTANCE;
  }

  private StringComposer() {
    super(GeneralFunctions.ASSTRING);
  }

  private static final StringComposer INSTANCE = new StringComposer();
}
