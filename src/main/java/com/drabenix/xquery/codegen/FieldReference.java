package com.drabenix.xquery.codegen;

import com.drabenix.util.CharArrayReference;

/**
 * A field reference represents a field in a dynamically compiled
 * class. Fields differ from local variables in that they exist
 * independent of any stack frame.
 *
 * The <code>FieldReference</code> class does not support the notion
 * of an array field. Such a field should be declared as a field with
 * the base component type (not an array of those types) and an
 * initializer that retrieves, initalizes, and stores an array. Then
 * references to loads and stores from the field should be declared as
 * of the base component type.
 */
public class FieldReference
{
  /**
   * Marks this field as public.
   */
  public static final int PUBLIC = (1 << 0);

  /**
   * Marks this field as private.
   */
  public static final int PRIVATE = (1 << 1);

  /**
   * Marks this field as protected.
   */
  public static final int PROTECTED = (1 << 2);

  /**
   * Marks this field as static, i.e., a class variable, so that there
   * is only one instance for all objects of the given type.
   */
  public static final int STATIC = (1 << 3);

  /**
   * Marks this field as final, i.e., non-mutable.
   */
  public static final int FINAL = (1 << 4);

  /**
   * Marks this field as volatile, i.e., mutable in ways not apparent
   * to Java anywhere in its code.
   */
  public static final int VOLATILE = (1 << 6);

  /**
   * Marks this field as transient, i.e., should not get serialized.
   */
  public static final int TRANSIENT = (1 << 7);

  /**
   * Combines the <code>PUBLIC</code>, <code>FINAL</code>, and
   * <code>STATIC</code> markers. This combination may be used for all
   * field constants, i.e., all initialized public static final
   * fields.
   */
  public static final int PUBLIC_FINAL_STATIC = PUBLIC | FINAL | STATIC;

  /**
   * Combines the <code>PUBLIC</code> and <code>STATIC</code> markers.
   * This combination may be used for all known class variables.
   */
  public static final int PUBLIC_STATIC = PUBLIC | STATIC;

  /**
   * Determines whether this field is a static field.
   */
  private final boolean m_isStatic;

  /**
   * The field index used for all bytecode referencing this field.
   */
  private short m_fieldIndex;

  /**
   * The class file representation of the field reference. The array
   * is used by the class file generator
   */
  private final byte[] m_fieldInfo;

  /**
   * The type of the field, i.e., its <code>ClassInfo</code> value.
   */
  private final ClassInfo m_class;

  /**
   * The field initializer. The value may be <code>null</code> if this
   * <code>FieldReference</code> has already been initialized
   * externally.
   */
  private final Initializer m_initializer;

  /**
   * The nominal identifier for this field.
   */
  private final CharSequence m_name;

  /**
   * Constructs a new field reference. This method will add the field
   * information to the compiler cache's constant pool.
   *
   * @param cache the compiler cache holding the constant pool.
   * @param flags the flags describing this field.
   * @param name the field's name, part of the field information.
   * @param type the field's type, part of the field information.
   * @param init the initializer of this field, may be <code>null</code>.
   */
  FieldReference(CompilerCache cache, int flags, CharSequence name, ClassInfo type, Initializer init)
  {
    // First, initialize all strings before proceeding.
    final CharArrayReference fdesc = type.describeForDescriptor();
    // Both names go into the constant pool before anything else, because their indexes are written
    // into the field_info bytes below.
    final ConstantPool pool = cache.getConstantPool();
    final short fnameIndex = pool.addUTF8String(name);
    final short ftypeIndex = pool.addUTF8String(fdesc);

    m_name = name;
    m_class = type;

    // Initialize all of the class fields next.
    m_fieldInfo = new byte[8];
    // The field ref always names the class from cache.getClassReference(), so a field can only be
    // referenced on the class being compiled.
    m_fieldIndex = pool.addFieldRef(cache.getClassReference(), name, fdesc);
    // Only the STATIC bit is tested; any other bits in flags are written into the access flags as
    // given.
    m_isStatic = ((flags & STATIC) == STATIC);
    m_initializer = init;

    // Declare this field directly.
    m_fieldInfo[0] = (byte)(flags >> 8);
    // The access flags are the low 16 bits of flags, big-endian; bits above 15 are dropped by the
    // byte casts.
    m_fieldInfo[1] = (byte)flags;
    // Name and type indexes are u2 values stored big-endian, e.g. index 0x0102 becomes bytes 0x01
    // and 0x02.
    m_fieldInfo[2] = (byte)(fnameIndex >> 8);
    m_fieldInfo[3] = (byte)fnameIndex;
    m_fieldInfo[4] = (byte)(ftypeIndex >> 8);
    m_fieldInfo[5] = (byte)ftypeIndex;

    // Set the attributes count.
    m_fieldInfo[6] = 0;
    // The attributes count is zero, so the field_info is always exactly 8 bytes and never carries
    // a ConstantValue attribute.
    m_fieldInfo[7] = 0;
  }

  /**
   * Gets this field reference's constant pool field index.
   */
  short getFieldIndex()
  {
    // The index is valid only in the constant pool of the cache passed to the constructor.
    return m_fieldIndex;
  }

  // =======================================================================
  // ====                   C L A S S   F I E L D S                      ====
  // =======================================================================

  /**
   * Gets this field's name.
   */
  public final CharSequence getName()
  {
    return m_name;
  }

  /**
   * Gets this field's type.
   */
  public final ClassInfo getType()
  {
    return m_class;
  }

  /**
   * Determines whether this field is a static field or dynamic
   * instance field. This information is of interest to compilers
   * which must generate different initialization code for the two
   * types of fields.
   */
  public final boolean isStatic()
  {
    return m_isStatic;
  }

  /**
   * Declares this field reference in a given class file. This method
   * simply appends its class file representation to the given class
   * file.
   */
  public final void render(ByteCodeOutputStream clazz)
  {
    // Writes the 8 bytes as they are, so the caller must also count the field in the class's
    // fields_count.
    clazz.write(m_fieldInfo);
  }

  /**
   * Gets the size of this field's binary representation. The size can
   * be used to determine the capacity of a class.
   */
  public final int getSize()
  {
    // Always 8, since the array is fixed at construction.
    return m_fieldInfo.length;
  }

  // =======================================================================
  // ====                 B Y T E   C O D E   S T U B S                  ====
  // =======================================================================

  /**
   * Defines some bytecode to load the value in the field. The
   * bytecode also loads any object instance reference, if necessary.
   * Hence, no other commands are necessary.
   */
  public final void load(ByteCodeOutputStream clazz)
  {
    // Static fields need no receiver; instance fields are read through local 0, so this works only
    // in instance methods.
    if (m_isStatic) {
      // getstatic: 0xB2, index{2 bytes}
      clazz.write(ByteCode.GETSTATIC);
      clazz.appendShort(m_fieldIndex);
    } else {
      // aload_0: 0x2A
      clazz.load(ClassInstance.THIS);

      // getfield: 0xB4, index{2 bytes}
      clazz.write(ByteCode.GETFIELD);
      clazz.appendShort(m_fieldIndex);
    }
  }

  /**
   * Defines some bytecode to store the top value on the stack into
   * the field. The value is removed from the stack, but no other
   * arguments are.
   */
  public final void save(ByteCodeOutputStream clazz)
  {
    // Leaves the stack one value lower than before the call.
    save(clazz, false);
  }

  /**
   * Defines some bytecode to store the top value on the stack into
   * the field. The value is optionally restored on the stack, if
   * necessary. This is in addition to the default behavior of
   * removing an object instance reference from the stack.
   */
  public final void save(ByteCodeOutputStream clazz, boolean restore)
  {
    // Either branch assumes the stored value takes a single stack slot.
    if (m_isStatic) {
      if (restore) {
        // dup: 0x59
        clazz.write(ByteCode.DUP);
      }
      // putstatic: 0xB3, index{2 bytes}
      clazz.write(ByteCode.PUTSTATIC);
      clazz.appendShort(m_fieldIndex);
    } else {
      // aload_0: 0x2A
      clazz.load(ClassInstance.THIS);

      // With the value v on the stack, aload_0 gives (v, this). swap gives (this, v) and dup_x1
      // gives (v, this, v), which putfield consumes while the copy of v below stays behind.
      if (restore) {
        // swap: 0x5F
        clazz.write(ByteCode.SWAP);

        // dup_x1: 0x5B
        clazz.write(91);
      } else {
        // swap: 0x5F
        clazz.write(ByteCode.SWAP);
      }

      // putfield: 0xB5, index{2 bytes}
      clazz.write(ByteCode.PUTFIELD);
      clazz.appendShort(m_fieldIndex);
    }
  }

  /**
   * Retrieves the field reference's initializer. The initializer is
   * <code>FieldReference</code>'s callback for declaring code blocks
   * that remove the burden of initializing the fields.
   */
  public final Initializer getInitializer()
  {
    // May be null when the field is initialized elsewhere, so callers must test for it.
    return m_initializer;
  }

  /**
   * The callback interface used by the field reference to set up its
   * initialization code.
   */
  public static interface Initializer
  {
    /**
     * Emits the code that initializes the given field reference into
     * the given stream.
     */
    public void initialize
      (FieldReference field, CompilerCache cache, ByteCodeOutputStream stream);

    /**
     * Emits the cleanup code for the given field reference into the
     * given stream.
     */
    public void destroy
      (FieldReference field, CompilerCache cache, ByteCodeOutputStream stream);

    /**
     * Gets the amount of stack usage required by this initializer.
     */
    public int getStackUsage();
  }
}
