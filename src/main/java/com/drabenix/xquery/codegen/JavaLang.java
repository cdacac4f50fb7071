package com.drabenix.xquery.codegen;

/**
 * A set of selected, heavily referenced java.lang entities used by
 * the dynamic class implementations.
 */
public interface JavaLang
{
  // =======================================================================
  // ====                       J A V A   C L A S S E S                 ====
  // =======================================================================

  /**
   * The java.lang class types.
   */
  public static final ClassInfo OBJECT = new ClassInfo(Object.class);
  /**
   * These constants are built when the interface is first initialized, so a failure in ClassInfo
   * shows up on first use of JavaLang.
   */
  public static final ClassInfo STRING = new ClassInfo(String.class);
  public static final ClassInfo BOOLEAN = new ClassInfo(Boolean.class);
  public static final ClassInfo BYTE = new ClassInfo(Byte.class);
  public static final ClassInfo SHORT = new ClassInfo(Short.class);
  public static final ClassInfo INTEGER = new ClassInfo(Integer.class);
  public static final ClassInfo LONG = new ClassInfo(Long.class);
  public static final ClassInfo FLOAT = new ClassInfo(Float.class);
  public static final ClassInfo DOUBLE = new ClassInfo(Double.class);

  /**
   * The class type used when generated code refers to a class loader.
   */
  public static final ClassInfo CLASS_LOADER = new ClassInfo(ClassLoader.class);


  // =======================================================================
  // ====              J A V A   A R R A Y S   O F   S T R I N G S   ====
  // =======================================================================
  /**
   * The string array type <code>String[]</code>.
   */
  public static final ClassInfo STRING_ARRAY = new ClassInfo(String[].class);


  // =======================================================================
  // ====             J A V A   S Y N T A C T I C   S U G A R       ====
  // =======================================================================
  /**
   * The default object constructor <code>Object::Object()</code>.
   */
  public static final ConstructorInfo OBJECT_CONSTRUCTOR =
    new ConstructorInfo(OBJECT);

  /**
   * The hashcode method <code>Object::hashCode()I</code>.
   */
  public static final MethodInfo HASH_CODE =
    new MethodInfo(OBJECT, "hashCode", int.class);

}
