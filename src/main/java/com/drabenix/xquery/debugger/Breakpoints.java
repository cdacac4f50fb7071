package com.drabenix.xquery.debugger;

import com.drabenix.util.BitVector;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * A Breakpoints object holds a set of breakpoints.
 */
public class Breakpoints
{
   /**
    * Contains information about whether a breakpoint is set for a particular
    * operator.
    */
   private final BitVector m_active = new BitVector();

   /**
    * The static ClassInfo for this class.
    */
   public static final ClassInfo CLASS =
      new ClassInfo(Breakpoints.class);

   /**
    * The static accessor for the method that constructs new instances.
    */
   public static final MethodInfo NEW_INSTANCE =
      new MethodInfo(CLASS, "newInstance", Breakpoints.class);

   /**
    * Constructs a new empty Breakpoints Object.
    */
   public static Breakpoints newInstance()
   {
      // NEW_INSTANCE refers to this method by the name string "newInstance", so renaming it means
      // updating that field. Each call returns an empty set.
      return new Breakpoints();
   }
}
