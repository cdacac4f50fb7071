package com.drabenix.xquery.codegen;

import com.drabenix.util.UnsyncStringBuffer;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Holds a method's owner, name and JVM descriptor, and checks them against the loaded class
 * through reflection.
 */
public class MethodInfo extends ConstantInfo
{
  /**
   * The owning class of this method. The class is the first part of
   * the two parts needed to specify a method, e.g.
   * "<code>com/drabenix/util/UnsyncBuffer::hashCode()</code>".
   */
  private final ClassInfo m_owner;

  /**
   * The name of this method. The method name is the other part
   * needed to specify a method, e.g. "<code>hashCode</code>".
   */
  private final CharSequence m_name;

  /**
   * The descriptor string for this method. The descriptor is composed
   * of the argument types and the return type as internalized class
   * names.
   */
  private final UnsyncStringBuffer m_descriptor;

  /**
   * The number of declared arguments.
   */
  private final int m_argumentCount;

  /**
   * The underlying method reference.
   */
  private final Member m_member;

  /**
   * The empty argument list.
   */
  protected static final Class[] NO_ARGUMENTS = new Class[0];

  // =======================================================================
  // ====                     C O N S T R U C T O R S                 ====
  // =======================================================================

  /**
   * Instantiates a new method with no arguments.
   */
  public MethodInfo(ClassInfo clazz, CharSequence name, Class returns)
  {
    this(clazz, name, NO_ARGUMENTS, returns);
  }

  /**
   * Instantiates a new method with a single argument.
   */
  public MethodInfo(ClassInfo clazz, CharSequence name, Class arg,
                    Class returns)
  {
    // Store the primary attributes.
    m_owner = clazz;
    m_name = name;

    // Initialize the descriptor.
    m_descriptor = new UnsyncStringBuffer();
    // The count is 1 even when arg is null, but the descriptor then has no argument.
    m_argumentCount = 1;

    // Initialize the reflection reference.
    m_member = lookup(clazz.fetchClass(), name, new Class[] {arg}, returns, isConstructor());

    // Add the formal arguments to the method descriptor.
    m_descriptor.append('(');
    if (arg != null)
      write(m_descriptor, arg);

    // And finish off the method descriptor.
    m_descriptor.append(')');
    write(m_descriptor, returns);
  }

  /**
   * Instantiates a new method with a set of arguments to the
   * constructor.
   */
  public MethodInfo(ClassInfo clazz, CharSequence name, Class[] args,
                    Class returns)
  {
    // Store the primary attributes.
    m_owner = clazz;
    m_name = name;

    // Initialize the descriptor.
    m_descriptor = new UnsyncStringBuffer();
    // A null args array throws NullPointerException here.
    m_argumentCount = args.length;

    // Initialize the reflection reference.
    m_member = lookup(clazz.fetchClass(), name, args, returns, isConstructor());

    // Add the formal arguments to the method descriptor.
    m_descriptor.append('(');
    for (int i=0; i<args.length; i++)
      write(m_descriptor, args[i]);

    // And finish off the method descriptor.
    m_descriptor.append(')');
    write(m_descriptor, returns);
  }

  /**
   * Instantiates a new method with a set of arguments. The descriptor
   * string is computed from the arguments above and a void return
   * type. This constructor exists to support constructors and is
   * therefore protected.
   */
  protected MethodInfo(ClassInfo clazz, CharSequence name, Class[] args)
  {
    // Store the primary attributes.
    m_owner = clazz;
    m_name = name;

    // Initialize the descriptor.
    m_descriptor = new UnsyncStringBuffer();
    m_argumentCount = args.length;

    // Initialize the reflection reference.
    m_member = lookup(clazz.fetchClass(), name, args, Void.TYPE, isConstructor());

    // Add the formal arguments to the method descriptor.
    m_descriptor.append('(');
    for (int i=0; i<args.length; i++)
      write(m_descriptor, args[i]);

    // And finish off the method descriptor.
    m_descriptor.append(')');

    // This constructor assumes that no value is returned.
    write(m_descriptor, Void.TYPE);
  }

  /**
   * Instantiates a new method with a set of arguments. The descriptor
   * string is computed from the arguments above and the given return
   * type. This constructor exists to support tag/value pairs.
   */
  protected MethodInfo(int tag, ClassInfo clazz, CharSequence name, Class[] args,
                Class returns)
  {
    // Store the primary attributes.
    super(tag);

    m_owner = clazz;
    m_name = name;

    // Initialize the descriptor.
    m_descriptor = new UnsyncStringBuffer();
    m_argumentCount = args.length;

    // Initialize the reflection reference.
    m_member = lookup(clazz.fetchClass(), name, args, returns, isConstructor());

    // Add the formal arguments to the method descriptor.
    m_descriptor.append('(');
    for (int i=0; i<args.length; i++)
      write(m_descriptor, args[i]);

    // And finish off the method descriptor.
    m_descriptor.append(')');
    write(m_descriptor, returns);
  }


  // =======================================================================
  // ====                     C L A S S   M E T H O D S               ====
  // =======================================================================
  /**
   * Returns the method's name, e.g. <code>eval</code>.
   */
  public final CharSequence getName()
  {
    return m_name;
  }

  /**
   * Gets the method's descriptor. The descriptor is the nominal
   * type specification for the method, e.g. <code>()I</code>.
   */
  public final CharSequence getDescriptor()
  {
    return m_descriptor;
  }

  /**
   * Gets the number of declared arguments.
   */
  public final int getArgumentCount()
  {
    return m_argumentCount;
  }

  /**
   * Gets the method's owning class's compiled representation.
   */
  public final Class getOwner()
  {
    return m_owner.fetchClass();
  }

  /**
   * Gets the method's owning class's class info representation.
   */
  public final ClassInfo getClassInfo()
  {
    return m_owner;
  }

  /**
   * Determines whether the method represents a constructor.
   */
  public boolean isConstructor()
  {
    return false;
  }

  /**
   * Determines whether this method represents an invocation on an
   * interface. All invocations on interfaces must be declared via an
   * INVOKE_INTERFACE instruction (versus a simple virtual or static
   * INVOKE). This decision is made based on whether the owner is an
   * interface.
   */
  public boolean isInterface()
  {
    // Uses the loaded owner class, not the descriptor, to choose invokeinterface.
    return m_owner.fetchClass().isInterface();
  }

  /**
   * Determines whether this is a static method.
   */
  public boolean isStatic()
  {
    return Modifier.isStatic(m_member.getModifiers());
  }

  /**
   * Determines whether this is a private method.
   */
  public final boolean isPrivate()
  {
    return Modifier.isPrivate(m_member.getModifiers());
  }

  /**
   * Appends the descriptor form of the given type to the buffer.
   */
  private void write(UnsyncStringBuffer nfaMethodDescr, Class type)
  {
    if (type.isPrimitive()) {
      CodeGenerator.internalizeClassName(nfaMethodDescr, type);
    } else if (type.isArray()) {
      nfaMethodDescr.append('[');
      // Handles one array level per call, e.g. String[][] becomes [[Ljava/lang/String;.
      write(nfaMethodDescr, type.getComponentType());
    } else {
      nfaMethodDescr.append('L');
      CodeGenerator.internalizeClassName(nfaMethodDescr, type);
      nfaMethodDescr.append(';');
    }
  }

  /**
   * Looks up the method reference for the given constructor or
   * method.
   *
   * @param owner the owning class.
   * @param name the method's identifying name. This field is ignored if
   *  <code>isConstructor</code> is set.
   * @param args the formal arguments to the constructor or method.
   * @param returns the method's return type. This field is ignored if
   *  <code>isConstructor</code> is set.
   * @param isConstructor a flag indicating whether this is a
   *  constructor or method.
   */
  private static Member lookup(Class owner, CharSequence name, Class[] args,
                               Class returns, boolean isConstructor)
  {
    try {
      final Member result;

      if (isConstructor) {
        result = owner.getConstructor(args);
      } else {
        // getMethod only finds public methods, so a non-public target fails.
        final Method m = owner.getMethod(name.toString(), args);

        // The return type must be the same Class object; a subtype or supertype does not match.
        assert(m.getReturnType() == returns) :
          "Return type mismatch: " + returns + " != " + m.getReturnType();

        result = m;
      }
      return result;
    } catch (Throwable t) {
      // With assertions off, a failed lookup yields null with no error.
      assert(false) : "Lookup failed -- " + t.getMessage();
      return null;
    }
  }
}
