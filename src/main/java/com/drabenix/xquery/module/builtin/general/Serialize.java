/*
 * Redirects serialize() calls to SerializationFunctions. It selects SERIALIZE_2 or SERIALIZE_3 by
 * argument count, names the SerializationFunctions singleton as the associated module, and marks
 * the function as stateful.
 */
package com.drabenix.xquery.module.builtin.general;

import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.module.custom.GeneralRedirection;

/**
 * Definition of {@code serialize()} in terms of {@link SerializationFunctions}.
 *
 */
public class Serialize extends GeneralRedirection {

  /**
   * @return Returns true always because this is a stateful function.
   */
  protected boolean isStateful() {
    return true;
  }

  protected MethodInfo getMethod(SequenceType[] sequenceTypes) {
    // Only exactly two argument types select the two-argument form; any other count, such as
    // three, selects SERIALIZE_3.
    return sequenceTypes.length == 2 ? SerializationFunctions.SERIALIZE_2 : SerializationFunctions.SERIALIZE_3;
  }

  protected XQueryModule getAssociatedModule() {
    return SerializationFunctions.getInstance();
  }

  //--------------------------------------------------------------------------

  public static Serialize getInstance() {
    return INSTANCE;
  }

  private Serialize() {
  }

  private static final Serialize INSTANCE = new Serialize();
}
