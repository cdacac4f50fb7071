/*
 * Declares what a binding strategy provides: the name it is registered under, the Java class it
 * binds a sequence type to, a legality check, and argument converters built with or without an
 * arity.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;

public interface BindingMethod {
  public String getName();

  public Class<?> getBinding(final SequenceType type);

  public boolean isLegal(boolean bindInput, final SequenceType type);

  public abstract ArgumentConverter getConverter(final SequenceType type, final Provider provider, final boolean bind);
  
  public abstract ArgumentConverter getConverter(final SequenceType type, final Provider provider, final boolean bind, final int arity);
}
