package com.drabenix.xquery.codegen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * A set of selected, heavily referenced java.util entities used by
 * the dynamic class implementations.
 */
public interface JavaUtil
{
  /**
   * The java.util class and interface types.
   */
  public static final ClassInfo ITERATOR = new ClassInfo(Iterator.class);
  /**
   * Referenced through these shared instances, so generated code uses one ClassInfo per type.
   */
  public static final ClassInfo CALENDAR = new ClassInfo(Calendar.class);

  public static final ClassInfo LIST = new ClassInfo(List.class);
  public static final ClassInfo ARRAY_LIST = new ClassInfo(ArrayList.class);

  // =======================================================================
  // ====             J A V A   S Y N T A C T I C   S U G A R       ====
  // =======================================================================

  public static final ConstructorInfo ARRAY_LIST_CONSTRUCTOR =
    new ConstructorInfo(ARRAY_LIST);

  /**
   * The argument is Object and the return type is boolean, matching List.add(Object) after
   * erasure; lookup asserts the return type.
   */
  public static final MethodInfo LIST_ADD =
    new MethodInfo(LIST, "add", Object.class, boolean.class);

}
