package com.drabenix.xquery.codegen;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

import java.lang.reflect.Method;

/**
 * The <code>MethodDescriptor</code> class helps with the process of
 * constructing the descriptors for new methods and for ByteCode
 * INVOKE calls.
 */
public class MethodDescriptor
{
  /**
   * The descriptor's current argument slot size. This size is the
   * size of all previously opened arguments up to and including the
   * size of the currently open arguments. In the case of the
   * receiver argument for non-static methods, that argument slot
   * comes included in the slot calculation.
   */
  private int m_argSlots;

  /**
   * The size of the last argument slots completed. After closing a
   * descriptor, this field represents the actual slot size.
   */
  private int m_lastArgSlots;

  /**
   * The buffer holding the method descriptor. The internal buffer is
   * readable, writable, and cloneable via the
   * <code>CharArrayReference</code> interface.
   */
  UnsyncStringBuffer m_buffer;

  public MethodDescriptor()
  {
    // Slot 0 is the receiver, so a method with no arguments counts as 1 slot.
    this.m_argSlots = 1; // add the const receiver argument
    this.m_lastArgSlots = 0; // no descriptor closed yet

    this.m_buffer = new UnsyncStringBuffer();
    this.m_buffer.append('(');
  }

  /**
   * Adds a argument type to the method being described. Unless it is
   * a primitive type (versus an array or a compiled class type), it
   * is likely that the type was obtained by loading the class file of
   * the given class through some other mechanism.
   */
  public void add(ClassInfo clazz)
  {
    // Goes through add(CharArrayReference, 0), so a name longer than one character is wrapped as
    // L...;.
    add(clazz.getInternalForm());
  }

  /**
   * Adds a non-array argument type. If the type is a compiled class,
   * it should be enclosed within <code>L</code>'s and <code>;</code>
   * to indicate the actual class binding; otherwise, the internal
   * constant used for the type is just the <code>type</code> string.
   */
  public void add(CharArrayReference type)
  {
    add(type, 0);
  }

  /**
   * Adds a primitive argument type.
   */
  public void add(char desc)
  {
    m_buffer.append(desc);
    // Every primitive counts as one slot, except J and D, which the JVM counts as two.
    m_argSlots += (desc == 'J' || desc == 'D') ? 2 : 1;
  }

  /**
   * Adds an array type argument with the given number of dimensions.
   * The type name string appears as with <code>add(CharArrayReference)</code>.
   */
  public void add(CharArrayReference type, int dims)
  {
    // A non-array J or D takes two slots, like add(char).
    m_argSlots += (dims <= 0 && type.length() == 1 && (type.charAt(0) == 'J' || type.charAt(0) == 'D')) ? 2 : 1;
    // Appends one '[' per dimension; zero or a negative count adds none.
    for(--dims; ! (dims < 0); --dims) {
      m_buffer.append('[');
    }

    // Length decides the form: one character is taken as a primitive code, anything longer as a
    // class name that gets L and ;.
    if (type.length() > 1) {
      m_buffer.append('L');
      m_buffer.append(type);
      m_buffer.append(';');
    } else {
      m_buffer.append(type);
    }
  }

  /**
   * Adds a single-character array type argument to this descriptor
   * with the given number of dimensions.
   */
  public void add(char type, int dims)
  {
    for(--dims; ! (dims < 0); --dims) {
      m_buffer.append('[');
    }

    m_buffer.append(type);
    m_argSlots += 1;
  }

  /**
   * Writes out the return type for and closes this descriptor.
   * After the call, the descriptor is ready to describe the next
   * method call. The returned value is the descriptor of the fully
   * closed type, i.e. the constant that needs to get added to the
   * constant pool.
   */
  public CharArrayReference returns(CharArrayReference type)
  {
    return returns(type, 0);
  }

  /**
   * Adds a primitive return type to the method being described.
   */
  public CharArrayReference returns(char desc)
  {
    return returns(desc, 0);
  }

  /**
   * Writes out the return type with the given number of array
   * dimensions and closes this descriptor. The descriptor can then be
   * re-used to describe the next method.
   */
  public CharArrayReference returns(CharArrayReference returns, int dims)
  {
    // A one-character type is written as a primitive code; any longer type is written as L...;. An
    // empty type would throw from charAt only in the one-character branch, so it ends up as "L;".
    assert(returns != null) : "MethodDescriptor::returns(): type is null.";

    if (returns.length() == 1) {
      m_buffer.append(')');
      for(--dims; ! (dims < 0); --dims) {
        m_buffer.append('[');
      }
      m_buffer.append(returns.charAt(0));
    } else {
      m_buffer.append(')');
      for(--dims; ! (dims < 0); --dims) {
        m_buffer.append('[');
      }
      m_buffer.append('L');
      m_buffer.append(returns);
      m_buffer.append(';');
    }

    // reset() hands back a copy and reopens the buffer, so the returned descriptor stays valid
    // when this object is reused.
    return reset();
  }

  /**
   * Adds a primitive return type to the method being described. This
   * method is similar to the method <code>returns(char)</code>, but
   * it takes an array primitive type.
   */
  public CharArrayReference returns(char returns, int dims)
  {
    m_buffer.append(')');
    for(--dims; ! (dims < 0); --dims) {
      m_buffer.append('[');
    }
    m_buffer.append(returns);

    return reset();
  }

  /**
   * Counts the number of declared arguments. If call on an unclosed
   * descriptor, the return value is undefined. Any result returned on
   * a valid descriptor is a slot size != 0. If the size is zero, it
   * indicates that the maximum number of arguments was exceeded.
   */
  public byte countArgSlots()
  {
    // Bad user -- closing open descriptor.
    assert(m_argSlots == 1) :
        "MethodDescriptor::countArgSlots(): close descriptor before calling this method.";
    // Bad live -- method declared with too many arguments.
    assert(m_lastArgSlots < 256) :
        "MethodDescriptor::countArgSlots(): Methods cannot take more than 254 arguments.";

    // The cast to byte wraps counts of 128 or more to negative values.
    return (byte)m_lastArgSlots;
  } // countArgSlots

  // =======================================================================
  // =======================================================================

  /**
   * Resets the MethodDescriptor's state. The method returns the
   * MethodDescriptor back into "open" state.
   */
  private CharArrayReference reset()
  {
    // Saves the closed descriptor's slot count for countArgSlots, then starts a new count at 1 for
    // the receiver.
    m_lastArgSlots = m_argSlots;
    m_argSlots = 1;

    // Copies the buffer because clear() below reuses it.
    final CharArrayReference result = m_buffer.copy(true);

    m_buffer.clear();
    m_buffer.append('(');

    return result;
  }

  // =======================================================================
  // ====                      S T A T I C   M E T H O D S            ====
  // =======================================================================

  /**
   * Appends an encoded type descriptor for the given class to the
   * charbuffer.
   */
  private static void appendType(UnsyncStringBuffer buffer, Class type)
  {
    // Each array level adds one '[', e.g. int[][] becomes [[I.
    while (type.isArray()) {
      buffer.append('[');
      type = type.getComponentType();
    }

    if (type.isPrimitive()) {
      if (type == Integer.TYPE)
        buffer.append('I');
      else if (type == Boolean.TYPE)
        buffer.append('Z');
      else if (type == Short.TYPE)
        buffer.append('S');
      else if (type == Character.TYPE)
        buffer.append('C');
      else if (type == Byte.TYPE)
        buffer.append('B');
      else if (type == Float.TYPE)
        buffer.append('F');
      else if (type == Long.TYPE)
        buffer.append('J');
      else if (type == Double.TYPE)
        buffer.append('D');
      else if (type == Void.TYPE)
        buffer.append('V');
      else {
        assert(false) : "MethodDescriptor::appendType(): Bad type";
      }
    } else {
      buffer.append('L');
      // Uses the internalized name with slashes between parts, e.g. java/lang/String.
      buffer.append(CodeGenerator.internalizeClassName(type));
      buffer.append(';');
    }
  } // appendType

  /**
   * Looks up the given method's descriptor via reflection.
   */
  public static CharArrayReference getSignature(Class clazz, String method, Class[] argumentTypes)
  {
    try {
      // getMethod finds only public methods, including inherited ones; a missing method becomes an
      // unchecked RuntimeException.
      final Method m = clazz.getMethod(method, argumentTypes);

      final UnsyncStringBuffer buffer = new UnsyncStringBuffer();

      // Append the argument types.
      buffer.append('(');

      Class[] types = m.getParameterTypes();

      for (int i=0; i<types.length; i++)
        appendType(buffer, types[i]);

      buffer.append(')');

      // Finally, write out the return type.
      appendType(buffer, m.getReturnType());

      // Returns the buffer itself with no copy, since it belongs only to this call.
      return buffer;
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  } // getSignature
}
