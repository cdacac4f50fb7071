/*
 * Pairs a Java class with its JVM internal name and the four opcodes used to load and store its
 * values in local variables. Primitive types come only from the static constants, built through a
 * private constructor that sets their opcodes. Reference and array types go through the public
 * constructor, which gives them the reference load and store forms. describeForDescriptor turns
 * the internal name into descriptor text for building method and field signatures.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * Pooled Java Class Reference
 * 
 * Represents a single class reference on the constant pool, together with
 * its internal name and the load and store instructions used to address
 * values of this type in local variables.
 *
 * @see ConstantPool
 */
public class ClassInfo extends ConstantInfo
{
    public static final ClassInfo PRIMITIVE_LONG 
        = new ClassInfo(long.class, (byte)22, (byte)55, (byte)30, (byte)63);

    public static final ClassInfo PRIMITIVE_INT 
        = new ClassInfo(int.class, (byte)21, (byte)54, (byte)26, (byte)59);

    /**
     * short, char, byte and boolean carry the same opcodes as int, so locals of these types are
     * loaded and stored as ints.
     */
    public static final ClassInfo PRIMITIVE_SHORT 
        = new ClassInfo(short.class, (byte)21, (byte)54, (byte)26, (byte)59);

    public static final ClassInfo PRIMITIVE_CHAR 
        = new ClassInfo(char.class, (byte)21, (byte)54, (byte)26, (byte)59);

    public static final ClassInfo PRIMITIVE_BYTE 
        = new ClassInfo(byte.class, (byte)21, (byte)54, (byte)26, (byte)59);

    public static final ClassInfo PRIMITIVE_BOOLEAN 
        = new ClassInfo(boolean.class, (byte)21, (byte)54, (byte)26, (byte)59);

    public static final ClassInfo PRIMITIVE_DOUBLE 
        = new ClassInfo(double.class, (byte)24, (byte)57, (byte)38, (byte)71);

    public static final ClassInfo PRIMITIVE_FLOAT 
        = new ClassInfo(float.class, (byte)23, (byte)56, (byte)34, (byte)67);

    /**
     * void has no local-variable form, so its opcodes are all zero.
     */
    public static final ClassInfo PRIMITIVE_VOID 
        = new ClassInfo(void.class, (byte)0, (byte)0, (byte)0, (byte)0);
    
    /**
     * The primitive array classes use the public constructor and so get reference opcodes.
     */
    public static final ClassInfo BOOLEAN_ARRAY 
        = new ClassInfo(boolean[].class);

    public static final ClassInfo BYTE_ARRAY 
        = new ClassInfo(byte[].class);

    public static final ClassInfo SHORT_ARRAY 
        = new ClassInfo(short[].class);

    public static final ClassInfo INT_ARRAY 
        = new ClassInfo(int[].class);

    public static final ClassInfo LONG_ARRAY 
        = new ClassInfo(long[].class);

    public static final ClassInfo FLOAT_ARRAY 
        = new ClassInfo(float[].class);

    public static final ClassInfo DOUBLE_ARRAY 
        = new ClassInfo(double[].class);

    private final Class m_class;
    /**
     * Internal class name, computed once in the constructor and returned by getInternalForm and
     * describeForDescriptor.
     */
    private final CharArrayReference m_internal;

    // load / store opcodes taking an explicit local variable index
    private final byte m_loadInstruction;
    private final byte m_storeInstruction;
    
    // load / store opcodes for local variable 0 (_0 forms)
    private final byte m_load0Instruction;
    private final byte m_store0Instruction;
    
    public ClassInfo(Class classObject)
    {
        this(classObject, (byte)25, (byte)58, (byte)42, (byte)75);
        
        // The primitive check runs only with assertions on, after the fields are already set.
        assert !classObject.isPrimitive() 
            : "All primitives should be referenced from the constants in "
                + "this class. Do not construct them externally.";
    }
    
    private ClassInfo(
        Class cls, 
        byte loadInstruction, 
        byte storeInstruction, 
        byte load0Instruction, 
        byte store0Instruction)
    {
        m_class = cls;
        
        // The internal name is derived from the class once and kept for the lifetime of this
        // object.
        m_internal = CodeGenerator.internalizeClassName(cls);
        
        m_loadInstruction = loadInstruction;
        
        m_storeInstruction = storeInstruction;
        
        m_load0Instruction = load0Instruction;
        
        m_store0Instruction = store0Instruction;
    }

    /**
     * Lets subclasses give ConstantInfo an explicit kind while still getting the reference
     * opcodes. The other constructors use ConstantInfo's no-argument constructor.
     */
    protected ClassInfo(int kind, Class cls)
    {
        super(kind);
        
        m_class = cls;
        
        m_internal = CodeGenerator.internalizeClassName(cls);
        
        // aLoad
        m_loadInstruction = 25;
        
        // aStore
        m_storeInstruction = 58;
        
        // aLoad0
        m_load0Instruction = 42;
        
        // aStore0
        m_store0Instruction = 75;
        
        assert !cls.isPrimitive() 
            : "All primitives should be referenced from the constants in "
                + "this class. Do not construct them externally.";
    }
    
    @Override
    public String toString()
    {
        return m_class.getName();
    }
    
    /**
     * Returns null when the class can't be found. Class.forName also initialises the class it
     * loads.
     */
    public static ClassInfo newInstance(String classPath)
    {
        try {
            return new ClassInfo(Class.forName(classPath));
        }
        catch (ClassNotFoundException cnfe) {
            return null;
        }
    }
    
    public final Class fetchClass()
    {
        return m_class;
    }
    
    public final CharArrayReference getInternalForm()
    {
        return m_internal;
    }
    
    public final CharArrayReference describeForDescriptor()
    {
        return describeForDescriptor(new UnsyncStringBuffer());
    }
    
    public final CharArrayReference describeForDescriptor(
        UnsyncStringBuffer buf)
    {
        // Primitives and arrays use the internal form as it is. Any other class is wrapped as
        // L<internal name>;.
        if (m_class.isPrimitive() || m_class.isArray())
        {
            buf.append(getInternalForm());
        }
        else
        {
            buf.append('L');
            buf.append(getInternalForm());
            buf.append(';');
        }
        
        // Returns the buffer passed in, so several descriptors can be appended to one buffer in a
        // row.
        return buf;
    }
    
    public final boolean isPrimitive()
    {
        return m_class.isPrimitive();
    }
    
    public final byte getLoadInstruction()
    {
        return m_loadInstruction;
    }
    
    public final byte getStoreInstruction()
    {
        return m_storeInstruction;
    }
    
    public final byte getLoad0Instruction()
    {
        return m_load0Instruction;
    }
    
    public final byte getStore0Instruction()
    {
        return m_store0Instruction;
    }
}
