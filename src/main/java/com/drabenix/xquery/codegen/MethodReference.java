package com.drabenix.xquery.codegen;

/**
 * A method reference represents a method in a dynamically compiled
 * class. It renders the method's class file representation,
 * including its code and exceptions attributes.
 */
public class MethodReference
{
  /**
   * Marks this method as public.
   */
  public static final short PUBLIC = FieldReference.PUBLIC;

  /**
   * Marks this method as private.
   */
  public static final short PRIVATE = FieldReference.PRIVATE;

  /**
   * Marks this method as protected.
   */
  public static final short PROTECTED = FieldReference.PROTECTED;

  /**
   * Marks this method as static.
   */
  public static final short STATIC = FieldReference.STATIC;

  /**
   * Marks this method as final.
   */
  public static final short FINAL = FieldReference.FINAL;

  /**
   * Marks this method as synchronized.
   */
  public static final short SYNCHRONIZED = (1 << 5);

  /**
   * A flag combining the <code>PRIVATE</code> and <code>STATIC</code>
   * markers.
   */
  public static final short PRIVATE_STATIC = PRIVATE | STATIC;

  /**
   * The access flags. The access flags specify public, private,
   * protected, static, final, and synchronized settings.
   */
  private final short m_accessFlags;

  /**
   * Constant pool indexes, written as they are into method_info.
   */
  private final short m_name;
  private final short m_descriptor;
  private final short m_paramCount;

  /**
   * The class file representation of the method reference. The array
   * is used by the class file generator
   */
  private ByteCodeOutputStream m_methodInfo;

  /**
   * The method's exception handler information. The method reference
   * supports the definitition of a single catch-all exception handler
   * via the protected <code>m_startPC</code>, <code>m_endPC</code>,
   * and <code>m_handlerPC</code> fields.
   */
  protected short m_startPC;
  protected short m_endPC;
  protected short m_handlerPC;

  /**
   * The exceptions thrown by the method.
   */
  private final ClassInfo[] m_thrown;

  /**
   * Starting capacity of the output stream; the stream can hold more than this.
   */
  private static final short AVERAGE_METHOD_SIZE = 1024;

  /**
   * Every method gets two attributes: Code and Exceptions.
   */
  private static final short ATTRIBUTES_COUNT = 2;

  /**
   * Fixed part of Code after attribute_length: max_stack 2, max_locals 2, code_length 4,
   * exception_table_length 2 and attributes_count 2 bytes.
   */
  private static final int STATIC_CODE_LENGTH = 12;

  /**
   * One exception-table entry: start, end, handler and catch_type, 2 bytes each.
   */
  private static final int FINALLY_CLAUSE_LENGTH = 8;

  // =======================================================================
  // ====                       C O N S T R U C T O R S               ====
  // =======================================================================

  /**
   * Constructs a new method reference. This constructor does not add
   * the method to any <code>CompilerCache</code>.
   *
   * @param flags the access flags for this method.
   * @param name the constant pool index of this method's name.
   * @param descriptor the constant pool index of this method's
   * descriptor.
   * @param paramCount the number of parameters that this method takes.
   * @param thrown the exceptions thrown by this method, may be
   * <code>null</code>.
   */
  public MethodReference(short flags, short name, short descriptor,
                         int paramCount, ClassInfo[] thrown)
  {
    m_accessFlags = flags;

    m_name = name;
    m_descriptor = descriptor;
    // Counts above 32767 wrap when cast to short.
    m_paramCount = (short)paramCount;

    m_thrown = thrown;
  }

  /**
   * Gets this method's parameter count.
   */
  public final short getParamCount()
  {
    return m_paramCount;
  }

  /**
   * Gets this method reference's class file representation.
   */
  public final byte[] getMethodInfo()
  {
    return m_methodInfo.toByteArray();
  }

  /**
   * Gets the size of this method's binary representation. The size
   * can be used to determine the capacity of a class.
   */
  public final int getMethodSize()
  {
    return m_methodInfo.size();
  }

  /**
   * Gets this <code>MethodReference</code>'s access flags.
   */
  public final short getAccessFlags()
  {
    return m_accessFlags;
  }

  // =======================================================================
  // ====                   C L A S S   M E T H O D S                 ====
  // =======================================================================

  public ByteCodeOutputStream begin(CompilerCache cache)
  {
    m_methodInfo = new ByteCodeOutputStream(cache, AVERAGE_METHOD_SIZE);

    // The fixed header takes 10 bytes: flags, name, descriptor, attributes count and the code
    // attribute's name index. The length placeholder sits at offset 10.
    m_methodInfo.appendShort(m_accessFlags);
    m_methodInfo.appendShort(m_name);
    m_methodInfo.appendShort(m_descriptor);
    m_methodInfo.appendShort(ATTRIBUTES_COUNT);

    // + u2: code_attribute
    m_methodInfo.appendShort(cache.getCodeAttribute());
    // + u4: attribute length <-- replace(10, size) in end()
    m_methodInfo.appendInteger(0);

    // <<start compile method body>>

    // u2: max_stack
    m_methodInfo.appendShort((short)0);
    // u2: max_locals
    m_methodInfo.appendShort((short)0);
    // + u4: code length <-- replace(18, size) in end()
    m_methodInfo.appendInteger(0);

    // The caller appends the bytecode to the returned stream and must then call end() with it.
    return m_methodInfo;
  }

  public final void end(CompilerCache cache, int maxStack, int maxLocals)
  {
    // Get the various sizes for the method. The sizes must be
    // computed before invoking replace, because each replacement will
    // shift the indices of the underlying owner.
    final int codeSize = (m_methodInfo.size() - 10) - 12;
    // methodSize counts from offset 10 and still includes the 4-byte length field itself, so it is
    // not the exact attribute_length. codeSize takes off the 12 bytes at offsets 10 to 21, e.g.
    // size 40 gives code 18.
    final int methodSize = m_methodInfo.size() - 10;

    // Update the method sizes.
    final int finallyClauseSize;
    // A handler at pc 0 is treated as having no handler.
    if (m_handlerPC > 0) {
      finallyClauseSize = FINALLY_CLAUSE_LENGTH;
    } else {
      finallyClauseSize = 0;
    }

    // The length covers only what is written so far plus the handler entry. The counts and the
    // Exceptions attribute written below are not part of it.
    m_methodInfo.replace(10, methodSize + finallyClauseSize);

    // The offsets 14, 16 and 18 depend on the header layout in begin().
    m_methodInfo.replaceShort(14, (short)maxStack);
    m_methodInfo.replaceShort(16, (short)maxLocals);
    m_methodInfo.replace(18, codeSize);

    // Render the finally clause.
    if (m_handlerPC > 0) {
      // Handler count.
      m_methodInfo.appendShort((short)1);
      // Handler information.
      m_methodInfo.appendShort(m_startPC);
      m_methodInfo.appendShort(m_endPC);
      m_methodInfo.appendShort(m_handlerPC);
      // A catch_type of 0 makes this handler catch everything, like a finally block.
      m_methodInfo.appendShort((short)0);
    } else {
      // No finally clause.
      m_methodInfo.appendShort((short)0);
    }

    // Set attribute count.
    m_methodInfo.appendShort((short)0);

    // Add the exception attribute.
    final ConstantPool pool = cache.getConstantPool();
    // Exception classes are added to the pool now, so their indexes exist only after end().
    final int exceptionCount = getExceptionCount();

    // Attribute.
    m_methodInfo.appendShort(cache.getExceptionsAttribute());
    // Attribute length
    m_methodInfo.appendInteger(2 + (exceptionCount << 1));
    // Table size.
    m_methodInfo.appendShort(exceptionCount);

    // Finally, render all exception classes.
    for (int i=0; i<exceptionCount; i++) {
      // pool.addClass is called for every thrown class each time end() runs.
      final short exceptionClassIndex = pool.addClass(m_thrown[i]);

      m_methodInfo.appendShort(exceptionClassIndex);
    }
  } // end

  
  /**
   * Creates a new method body using the given bytecode as the method
   * body. The given code length is written as the method's code
   * length; optional additional code attributes are appended after
   * the exception table.
   */
  public void setCode(ClassInstance clazz, byte[] code, int startPC,
                      int codeLength, short maxStack, short maxLocals, byte[] lines)
  {
    // The 64 bytes of spare room cover the header and the trailing tables so the stream seldom
    // grows.
    m_methodInfo = new ByteCodeOutputStream
      (clazz.getCompilerCache(), codeLength + 64);

    m_methodInfo.appendShort(m_accessFlags);
    m_methodInfo.appendShort(m_name);
    m_methodInfo.appendShort(m_descriptor);
    // Two attributes are declared (Code and Exceptions) even when thrown is null; an empty
    // Exceptions table is then written.
    m_methodInfo.appendShort(ATTRIBUTES_COUNT);

    // + u2: code_attribute
    m_methodInfo.appendShort(clazz.getCodeAttribute());

    // <<start compile method body>>

    // u4: attribute_length
    int attributeLength = 0;

		// Add the fixed length of this split off code.
		attributeLength += STATIC_CODE_LENGTH;

    // Next length is all the bytecode rendered.
    attributeLength += codeLength;

    // And the finally clause length.
    attributeLength += m_handlerPC > 0 ? FINALLY_CLAUSE_LENGTH : 0;

    // Now the length of the attributes, if any exist.
    attributeLength += lines != null ? lines.length : 0;

    // The lines are taken as a complete attribute with its own header. Their length is added here,
    // but the 2-byte attributes_count is covered by STATIC_CODE_LENGTH.
    m_methodInfo.appendInteger(attributeLength);

    // u2: max_stack
    m_methodInfo.appendShort(maxStack);
    // u2: max_locals
    m_methodInfo.appendShort(maxLocals);
    // u4: code length
    m_methodInfo.appendInteger(codeLength);

    // Add the method body.
    m_methodInfo.write(code, startPC, codeLength);

    // Render the finally clause.
    if (m_handlerPC > 0) {
      // Handler count.
      m_methodInfo.appendShort((short)1);
      // Handler information.
      m_methodInfo.appendShort(m_startPC);
      m_methodInfo.appendShort(m_endPC);
      m_methodInfo.appendShort(m_handlerPC);
      m_methodInfo.appendShort((short)0);
    } else {
      // No finally clause.
      m_methodInfo.appendShort((short)0);
    }

    // Set attribute count and render any additional attributes.
    if (lines != null && lines.length != 0) {
      // Only one extra code attribute is written, so lines must hold exactly one attribute.
      m_methodInfo.appendShort((short)1);
      m_methodInfo.write(lines);
    } else
      m_methodInfo.appendShort((short)0);

    // Add the exception attribute.
    final ConstantPool pool = clazz.getConstantPool();
    final int exceptionCount = getExceptionCount();

    // Attribute.
    m_methodInfo.appendShort(clazz.getExceptionsAttribute());
    // Attribute length
    m_methodInfo.appendInteger(2 + (exceptionCount << 1));
    // Table size.
    m_methodInfo.appendShort(exceptionCount);

    // Finally, render all exception classes.
    for (int i=0; i<exceptionCount; i++) {
      final short exceptionClassIndex = pool.addClass(m_thrown[i]);

      m_methodInfo.appendShort(exceptionClassIndex);
    }
  } // setCode

  /**
   * Determines the number of exceptions being thrown. This method is
   * invoked only when rendering the final class file.
   */
  protected final int getExceptionCount()
  {
    // A null thrown array counts as no exceptions.
    return m_thrown != null ? m_thrown.length : 0;
  }
}
