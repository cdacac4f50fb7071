/*
 * Assembles JVM method bytecode in a growable byte buffer, with one method per instruction or
 * instruction family, each picking the shortest encoding for its operand. Instructions that take
 * constants, classes, methods or fields put them in the shared constant pool reached through the
 * CompilerCache and write the returned index. Forward branches use a small table of open slots: a
 * branch method writes its opcode and calls leap(), which saves the operand position and writes a
 * zero placeholder. A later land() patches the real offset into that placeholder. Some methods
 * patch or read bytes already written, which lets callers fix up code emitted earlier.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.PhysicalStep;

import java.io.ByteArrayOutputStream;

public class ByteCodeOutputStream extends ByteArrayOutputStream implements ByteCode
{
    /**
     * Source of the constant pool used by every instruction that needs a pool index.
     */
    private final CompilerCache m_compilerCache;
    
    /**
     * Open-leap table. A slot holds the buffer position of a branch placeholder still waiting for
     * land(), and 0 marks a free slot. leap() fills slots from index 1 upward, so slot 0 is never
     * handed out.
     */
    private int m_offsets[];
    
    /**
     * Cast method chosen on the first call to invokeXQueryCast and reused for the rest of this
     * stream's life.
     */
    private MethodInfo m_xqueryCastMethod;
    
    // default initial size of the byte buffer
    private static final int CLASS_SIZE_DEFAULT = 1024;
    
    // number of slots available for open leaps awaiting a land()
    private static final int MAX_OFF_COUNT = 64;
    
    /**
     * Class handle that the TRACE_* method descriptors use, so generated code can call the static
     * trace overloads below.
     */
    public static final ClassInfo CLASS = new ClassInfo(ByteCodeOutputStream.class);
    
    /**
     * Descriptors for the three static trace(String, String, x) overloads, one each for int, float
     * and Object values.
     */
    public static final MethodInfo TRACE_INT = new MethodInfo(
        ByteCodeOutputStream.CLASS, "trace", new Class[] {
            String.class, String.class, Integer.TYPE}, Void.TYPE);
            
    public static final MethodInfo TRACE_FLOAT = new MethodInfo(
        ByteCodeOutputStream.CLASS, "trace", new Class[] {
            String.class, String.class, Float.TYPE}, Void.TYPE);
    
    public static final MethodInfo TRACE_OBJECT = new MethodInfo(
        ByteCodeOutputStream.CLASS, "trace", new Class[] {
            String.class, String.class, Object.class}, Void.TYPE);
    
    /**
     * The buffer starts at size bytes and grows as ByteArrayOutputStream needs. The leap table
     * always has MAX_OFF_COUNT slots.
     */
    public ByteCodeOutputStream(CompilerCache compilerCache, int size)
    {
        super(size);

        m_compilerCache = compilerCache;
        m_offsets = new int[MAX_OFF_COUNT];
    }

    public ByteCodeOutputStream(CompilerCache compilerCache)
    {
        this(compilerCache, CLASS_SIZE_DEFAULT);
    }
    
    /**
     * Hooks that emit nothing here. They are not final, so a subclass can add output around
     * functions and expressions.
     */
    public void enterFunction(XQueryExpression expression) { }
    public void exitFunction() { }
    
    public void trace(XQueryExpression expression) { }
    
    public final void returnFromSubRoutine(VarReference variable)
    {
        variable.returnFromSubRoutine(this);
    }

    /**
     * Returns this so calls can be chained. The variable decides which load instruction it writes.
     */
    public final ByteCodeOutputStream load(VarReference variable)
    {
        variable.load(this);
        return this;
    }

    public final void load(FieldReference field)
    {
        field.load(this);
    }

    public final ByteCodeOutputStream store(VarReference variable)
    {
        variable.store(this);
        return this;
    }

    public final void store(FieldReference field)
    {
        field.save(this);
    }

    /**
     * Three encodings by index. 0 to 3 use the one-byte form (for example s = 2 writes 44), 4 to
     * 254 use the opcode plus one index byte, and 255 or more use the wide prefix with a two-byte
     * index.
     */
    public final void aLoad(short s)
    {
        if (s < 4)
        {
            // +------+------+------+------+
            // |  42  |              | ...  |
            // +------+------+------+------+
            // |aLoad0|              | ...  |
            // +------+------+------+------+
            write(42 + s);
        }
        else if (s < 0xFF)
        {
            // +------+-------+------+------+
            // |  25  |  index| ...         |
            // +------+-------+-------------+
            // | aload       index. | ...  |
            // +------+-------+-------------+
            write(25);
            // write(int) keeps only the low 8 bits, which always hold the whole index on this
            // branch because s < 0xFF.
            write(s);
        }
        else
        {
            // +------+------+------+-------+-------+------+
            // | 0xC4 |  25  | index(hi,lo) | ...          |
            // +------+------+--------------+--------------+
            // |  wide    aLoad          index          |...|
            // +------+------+--------------+--------------+
            write(0xC4);
            write(25);
            // The wide form needs the index as two bytes, high byte first.
            appendShort(s);
        }
    }
    
    /**
     * Same three-way choice as aLoad, but with the int-load opcodes (s = 1 writes 27).
     */
    public final void iLoad(short s)
    {
        if (s < 4)
            write(26 + s);
        else if (s < 0xFF)
        {
            write(21);
            write(s);
        }
        else
        {
            write(0xC4);
            write(21);
            appendShort(s);
        }
    }
    
    /**
     * Same three-way choice as aLoad, but with the reference-store opcodes. It is package-private,
     * unlike the loads.
     */
    final void aStore(short s)
    {
        if (s < 4)
            write(75 + s);
        else if (s < 0xFF)
        {
            write(58);
            write(s);
        }
        else
        {
            write(0xC4);
            write(58);
            appendShort(s);
        }
    }
    
    public void invokeXQueryCast(CharSequence typeName)
    {
        invokeXQueryCast(typeName, false);
    }
    
    /**
     * Expects the value to cast on the operand stack and leaves the cast result there. The cast
     * method is picked lazily from the static context's XQuery version literal: "Nov2003" selects
     * the Nov 2003 variant and any other literal selects the default.
     */
    public void invokeXQueryCast(CharSequence typeName, boolean optional)
    {
        if (m_xqueryCastMethod == null)
        {
            String xqv = StaticContext.getInstance().getXQueryVersion().getLiteral();
            
            if (xqv.equals("Nov2003"))
                m_xqueryCastMethod = XMLTypes.CAST_FROM_NOV_2003;
            else
                m_xqueryCastMethod = XMLTypes.CAST_FROM;
        }
        
        // After swap the loaded reference lies deepest, so the call receives it first, then the
        // caller's value, then the optional flag.
        load(XQueryClassInstance.DYNAMIC_INDEX);
        /* S+1:   stack:  .. contextItem
         */
        
        swap();
        /* S+1:   stack:  .. contextItem, typeqname
         */
        
        push(optional);
        /* S+2:   stack:  .. contextItem, typeqname, optional      
         */
        
        invoke(m_xqueryCastMethod);
        /* S+2:   stack:  .. castVal(contextItem, typeqname, optional)
         */
    }
    
    /**
     * Emits the constant 1 for true and 0 for false.
     */
    public final ByteCodeOutputStream push(boolean b)
    {
        write(b ? 4 : 3);
        return this;
    }
    
    /**
     * Picks the smallest encoding. -1 to 5 use one byte at 3 + i (i = -1 gives 2). Values that fit
     * a byte use opcode 16 plus one byte (100 gives 16, 100). Values that fit a short use 17 plus
     * two bytes (1000 gives 17, 0x03, 0xE8). Any larger value goes to the constant pool.
     */
    public final ByteCodeOutputStream push(int i)
    {
        if (i >= -1 && i <= 5)
        {
            // +------+------+
            // |  2 - 8      |
            // +------+------+
            // |iconst_<i>   |
            // +------+------+
            write(3 + i);
        }
        else if (i >= Byte.MIN_VALUE && i <= Byte.MAX_VALUE)
        {
            // write keeps only the low 8 bits, which is the two's-complement byte the JVM
            // sign-extends back (-2 becomes 0xFE).
            write(16);
            write(i);
        }
        else if (i >= Short.MIN_VALUE && i <= Short.MAX_VALUE)
        {
            write(17);
            appendShort(i);
        }
        else
        {
            // Pool indexes up to 255 fit the one-byte ldc. Larger indexes need ldc_w's two-byte
            // operand.
            ConstantPool constantPool = m_compilerCache.getConstantPool();
            short index = constantPool.addInteger(i);

            if (index > 0xFF)
            {
                // +------+-------------+
                // | 19   |  index      |
                // +------+-------------+
                // |ldc_w         .      |
                // +------+-------------+
                // ...   const value      |
                // +--------------------+
                write(19);
                appendShort(index);
            }
            else
            {
                // +------+--------+
                // | 18   |  index |
                // +------+--------+
                // |ldc             |
                // +------+--------+
                // ...   const value|
                // +----------------+
                write(18);
                write(index);
            }
        }
        return this;
    }
    
    public final void push(long l)
    {
        // Only 0 and 1 have a one-byte form (9 + l). Every other long always goes through the pool
        // and the two-byte-index load.
        if (l == 0 || l == 1)
        {
            // +------+------+
            // | (9,10)      |
            // +------+------+
            // |lconst_<l>   |
            // +------+------+
            write(9 + (int)l);
        }
        else
        {
            // +------+-------------+
            // | 20   |  index      |
            // +------+-------------+
            // |ldc2_w        .      |
            // +------+-------------+
            // ...   const value      |
            // +--------------------+
            int index = m_compilerCache.getConstantPool().addLong(l);
            write(20);
            appendShort(index);
        }
    }
    
    /**
     * A null argument emits aconst_null and adds no pool entry. Otherwise the string is pooled,
     * with the ldc or ldc_w choice made by index size as in push(int).
     */
    public final ByteCodeOutputStream push(CharSequence s)
    {
        if (s != null)
        {
            ConstantPool constantPool = m_compilerCache.getConstantPool();
            short index = constantPool.addString(s);

            if (index > 0xFF)
            {
                // +------+-------------+
                // | 19   |  index      |
                // +------+-------------+
                // |ldc_w         .      |
                // +------+-------------+
                // ...   const value      |
                // +--------------------+
                write(19);
                appendShort(index);
            }
            else
            {
                // +------+--------+
                // | 18   |  index |
                // +------+--------+
                // |ldc             |
                // +------+--------+
                // ...   const value|
                // +----------------+
                write(18);
                write(index);
            }
        }
        else
        {
            // aconst_null
            write(1);
        }
        return this;
    }
    
    /** Pushes a null reference (aconst_null); only null is accepted. */
    public final ByteCodeOutputStream push(Object o)
    {
        assert o == null : "ByteCodeOutputStream::push(): only null can be pushed as an object.";
        write(ACONST_NULL);
        return this;
    }
    
    /**
     * Emits only the allocation. The caller must still dup and invoke the constructor to
     * initialise the object.
     */
    public final void newObject(ClassInfo classInfo)
    {
        // +------+------+------+
        // | 0xBB |  index      |
        // +------+-------------+
        // |new                 |
        // +--------------------+
        // ... index(uSht)      |
        // +--------------------+
        write(0xBB);
        appendShort(m_compilerCache.getConstantPool().addClass(classInfo));
    }
    
    /**
     * Adds the method reference to the pool and picks the call opcode in this order: interface,
     * then static, then constructor or private (invokespecial), and otherwise virtual.
     */
    public final ByteCodeOutputStream invoke(MethodInfo methodInfo)
    {
        ConstantPool constantPool = m_compilerCache.getConstantPool();
        short index = constantPool.addMethodRef(methodInfo);
        
        if (methodInfo.isInterface())
        {
            // invokeinterface index, count, 0
            invokeInterface(index, methodInfo.getArgumentCount());
        }
        else
        {
            // invokestatic / invokespecial / invokevirtual index
            if (methodInfo.isStatic())
                invokeStatic(index);
            else if (methodInfo.isConstructor() || methodInfo.isPrivate())
                invokeSpecial(index);
            else
                invokeVirtual(index);
        }
        return this;
    }
    
    /* leap forward
     * the slot after the most recently used one is set to the current 
     * insertion point, a placeholder offset is written and the slot is
     * returned.
     */
    public int leap()
    {
        // Scans down for the highest slot in use and takes the one above it. With no slot in use
        // the scan stops at 0 and slot 1 is taken. If slot 63 is already in use, the next index is
        // past the table's end.
        int x = MAX_OFF_COUNT;
        
        while (x > 0 && m_offsets[--x] == 0);
        
        // count here is the position of the branch operand, one byte after the opcode the caller
        // has just written.
        m_offsets[++x] = count;
        // Zero placeholder that land() overwrites in place.
        appendShort(0);
        
        return x;
    }
    
    /* land 
     * the most recent open leap is closed; its placeholder receives the
     * offset computed as: count - position + 1
     */
    public void land()
    {
        // Closes the highest-numbered open slot, which is the most recent leap unless an earlier
        // one was closed out of order. At least one leap must be open, because the downward scan
        // has no lower bound.
        int x = MAX_OFF_COUNT;
        
        while (m_offsets[--x] == 0);
        
        land(x);
    }
    
    /**
     * A negative id is ignored. The offset is measured from the branch opcode, which sits one byte
     * before the saved operand position.
     */
    public void land(int landingId)
    {
        if (landingId >= 0)
        {
            int offset = m_offsets[landingId];
            assert offset > 0 
                : "ByteCodeOutputStream::land - Leap ID does not exist.";
    
            m_offsets[landingId] = 0;
    
            // Worked example: goto at 10, operand saved at 11, land at count 20 gives 20 - 11 + 1
            // = 9, and 10 + 9 = 19, one short of the landing point.
            int value = count - offset + 1;

            assert (short)value == value
                : "ByteCodeOutputStream::land - You cannot use an offset "
                    + "here because the instructions are too far apart."; 
    
            // Patches the placeholder big-endian, as the JVM expects branch offsets.
            buf[offset] = (byte)(value >> 8);
            buf[offset + 1] = (byte)value;
        }
    }
    
    /* appendShort()
     * write a signed 2 byte value directly to the output stream
     * msb before lsb
     *
     */
    public void appendShort(int s)
    {
        // Accepts both signed shorts and unsigned values up to 0xFFFF, because pool indexes are
        // unsigned. Writes the high byte first.
        assert s < 0x10000 && s >= -0x8000
            : "ByteCodeOutputStream::appendShort(): " 
                + (s) + " cannot be written as a short.";
                
        write((byte)(s >> 8));
        write((byte)s);
    }

    /* appendInteger()
     * write an integer value directly to the output stream
     * msb before lsb
     *
     */
    public void appendInteger(int i)
    {
        // Big-endian, the layout that retrieveInteger and replace also use.
        write((byte)(i >>> 24));
        write((byte)(i >>> 16));
        write((byte)(i >>> 8));
        write((byte)i);
    }

    /* retrieveInteger()
     * read an integer value
     *
     */
    public int retrieveInteger(int offset)
    {
        // Shifts bind tighter than & and & binds tighter than |, so each lower byte is masked to
        // clear sign extension before it is ORed in. Bytes 0x12 0x34 0x56 0x78 give 0x12345678.
        int result = buf[offset + 0] << 24 | buf[offset + 1] << 16 
                        & 0x00FF0000 | buf[offset + 2] << 8 
                            & 0x0000FF00 | buf[offset + 3] & 0x000000FF;
        
        return result;
    }

    /* replace
     * positioned replacement of 4 bytes as decoded from a primitive 32 bit int
     *
     */
    public void replace(int offset, int x)
    {
        // Checks against buffer capacity, not count, so positions not yet written still pass the
        // assertion.
        assert offset >= 0 && offset + 4 <= buf.length
            : "ByteCodeOutputStream::replace(): index out of range.";
        
        buf[offset + 0] = (byte)(x >>> 24);
        buf[offset + 1] = (byte)(x >>> 16);
        buf[offset + 2] = (byte)(x >>> 8);
        buf[offset + 3] = (byte)(x);
    }

    /* replaceShort
     * positioned replacement of 2 bytes as decoded from a primitive 16 bit int
     *
     */
    public void replaceShort(int offset, short x)
    {
        assert offset >= 0 && offset + 2 <= buf.length
            : "ByteCodeOutputStream::replaceShort(): index out of range.";
            
        // Writes the two bytes of x, high byte first, over existing code.
        buf[offset + 0] = (byte)(x >>> 8);
        buf[offset + 1] = (byte)(x);
    }
    
    /* write
     * insert a byte array directly into the stream
     * 
     */
    @Override
    public void write(byte[] b)
    {
        // Routes to the three-argument write, which declares no IOException, so callers need no
        // try block.
        write(b, 0, b.length);
    }
    
    /* replaceChunk
     * replace a chunk of length `len' starting at `from' with a new chunk
     * contained in the source byte[] `b' starting at `loc'
     * 
     */
    public final void replaceChunk(int from, int len, byte[] b, int loc)
    {
        // Copies len bytes from b at loc over the buffer at from, working from the last byte
        // backward. The buffer length stays the same.
        assert from + len <= count
            : "ByteCodeOutputStream::replaceChunk - bad math!";
            
        while (--len >= 0)
            buf[from + len] = b[loc + len];
    }
    
    /**
     * Reads a byte already written. pos is checked only against the array's bounds, not against
     * count.
     */
    public final byte peek(int pos)
    {
        return buf[pos];
    }
    
    public final void invokeStatic(short s)
    {
        // +------------+-------------+  
        // |invokestatic|   index(sht)|  
        // +------------+-------------+
        write(0xB8);
        appendShort(s);
    }
    
    public final void invokeVirtual(short s)
    {
        // +-------------+-------------+  
        // |invokevirtual|   index(sht)|  
        // +-------------+-------------+

        write(0xB6);
        appendShort(s);
    }
    
    public final void invokeSpecial(short s)
    {
        // +-------------+-------------+  
        // |invokespecial|   index(sht)|  
        // +-------------+-------------+

        write(0xB7);
        appendShort(s);
    }
    
    public final void increment(VarReference indexable, int intConst)
    {
        // The wide form is taken when the variable index exceeds 255. The short form writes the
        // index and constant as single bytes, so intConst must fit a signed byte there.
        short s = indexable.getLocalVariable();

        if (s > 0xFF)
        {
            // +------+-------------+-------------------+
            // | 0xC4 |  iinc       |  index            |
            // +------+-------------+-------------------+
            // |wide  |             |               .   |
            // +------+-------------+-------------------+
            // |        index(sht) |   const(sht)      |
            // +------+-------------+-------------------+
            write(0xC4);
            write(0x84);
            appendShort(s);
            // The wide iinc takes a two-byte constant, so values from -32768 to 32767 are allowed.
            appendShort(intConst);
        }
        else
        {
            // +------+-------------+-------------------+
            // ...    |  iinc       |  index            |
            // +------+-------------+-------------------+
            // ...    |  84         | index  | const    |
            // +------+-------------+-------------------+
            write(0x84);
            write(s);
            write(intConst);
        }
    }
    
    /**
     * Emits the same checkcast as checkCast(ClassInfo). Unlike that method it is not final, so a
     * subclass can override it.
     */
    public void checkCast(CharSequence qname, ClassInfo castClassInfo)
    {
        checkCast(castClassInfo);
    }

    public final void checkCast(ClassInfo classInfo)
    {
        // +------+-------------+-------+-------+---------+--
        // |   x  | 0xC0        | index(sht)    |  .      | ...
        // +------+-------------+---------------+---------+--
        // |      | checkcast               .             | ...
        // +------+-------------+---------------+---------+--
        // | if objectref is not instance of this class an      /
        // | exception is thrown
        int index = m_compilerCache.getConstantPool().addClass(classInfo);
        // checkcast leaves the reference on the stack and only adds a runtime type check.
        write(0xC0);
        appendShort(index); 
    }

    public final void getStatic(FieldInfo fieldInfo)
    {
        ConstantPool constantPool = m_compilerCache.getConstantPool();
        short index = constantPool.addFieldRef(fieldInfo);
        
        // +---------+-------------+
        // |getstatic|   index(sht)|
        // +---------+-------------+

        write(0xB2);
        appendShort(index);
    }
    
    /**
     * The element count is pushed with push(int), so it gets the shortest constant form. classInfo
     * names the element type given to anewarray.
     */
    public final void newArray(ClassInfo classInfo, int count)
    {
        ConstantPool constantPool = m_compilerCache.getConstantPool();
        
        push(count);
        // +------+------+------+------+
        // | 0xBD |---index(sht)-------|
        // +------+-------------+------+
        // ... | anewarray   | index  |
        // +------+-------------+------+
        write(0xBD);
        appendShort(constantPool.addClass(classInfo));
    }
    
    // --- traces ---
    public final void traceInt(
        CharSequence qNameAndSignature, CharSequence label)
    {
        // Stack trace for v: dup gives v v. Pushing the name gives v v q, and swap gives v q v.
        // Pushing the label gives v q v l, and swap gives v q l v. trace(q, l, v) then consumes
        // the top three, so only the original v remains and the stack is as it was.
        dup();
        push(qNameAndSignature);
        swap();
        push(label);
        swap();
        invoke(TRACE_INT);
    }

    public final void traceFloat(
        CharSequence qNameAndSignature, CharSequence label)
    {
        dup();
        push(qNameAndSignature);
        swap();
        push(label);
        swap();
        invoke(TRACE_FLOAT);
    }
    
    public final void traceObject(
        CharSequence qNameAndSignature, CharSequence label)
    {
        dup();
        push(qNameAndSignature);
        swap();
        push(label);
        swap();
        invoke(TRACE_OBJECT);
    }
    
    /**
     * Called at runtime by generated code through TRACE_INT. It prints a banner to standard error,
     * and both texts are cut to their last 60 characters.
     */
    public static void trace(
        String qNameAndSignature, String label, int value)
    {
        System.err.println();
        System.err.println("- [TRACE ] ------------------------------------------------------");
        // Keeps the tail because the end of a long name or label is the part that tells entries
        // apart. A 75-character string loses its first 15.
        System.err.println(
            qNameAndSignature.length() > 60
                ? qNameAndSignature.substring(
                    qNameAndSignature.length() - 60, qNameAndSignature.length())
                : qNameAndSignature);
        System.err.println(
            label.length() > 60
                ? label.substring(label.length() - 60, label.length())
                : label);
        System.err.println();
        System.err.println(" VALUE = " + value);
        System.err.println("-----------------------------------------------------------------");
    }
    
    public static void trace(
        String qNameAndSignature, String label, float value)
    {
        System.err.println();
        System.err.println("- [TRACE ] ------------------------------------------------------");
        System.err.println(
            qNameAndSignature.length() > 60
                ? qNameAndSignature.substring(
                        qNameAndSignature.length() - 60,
                        qNameAndSignature.length())
                : qNameAndSignature);
        System.err.println(
            label.length() > 60
                ? label.substring(label.length() - 60, label.length())
                : label);
        System.err.println();
        System.err.println(" VALUE = " + value);
        System.err.println("-----------------------------------------------------------------");
    }

    public static void trace(
        String qNameAndSignature, String label, Object obj)
    {
        System.err.println();
        System.err.println("- [TRACE ] ------------------------------------------------------");
        System.err.println(
            qNameAndSignature.length() > 60
                ? qNameAndSignature.substring(
                        qNameAndSignature.length() - 60,
                        qNameAndSignature.length())
                : qNameAndSignature);
        System.err.println(
                label.length() > 60
                    ? label.substring(label.length() - 60, label.length())
                    : label);
        System.err.println();
        System.err.println(
            "[ CLASS = " + (obj != null ? obj.getClass().getName() : "null") + " ]");
        // For a null value, the println(Object) overload prints the text "null".
        System.err.println(obj != null ? obj.toString() : null);
        System.err.println("-----------------------------------------------------------------");
    }
    
    public final ByteCodeOutputStream pop()
    {
        // +------+
        // | pop  |
        // +------+
        write(0x57);
        return this;
    }
    
    public final void pop2()
    {
        // +------+
        // | pop2 |
        // +------+
        write(0x58);
    }
    
    public final ByteCodeOutputStream dup()
    {
        // | a   |
        // | a   |
        write(0x59);
        return this;
    }

    public final void dup2()
    {
        // | a   |      
        // | b   |
        // | a   |
        // | b   |       
        write(0x5C);
    }

    public final ByteCodeOutputStream dupX1()
    {
        // ..., b, a  ==>  ..., a, b, a
        write(0x5A);
        return this;

    }

    public final void dup2X1()
    {
        // ..., c, b, a  ==>  ..., b, a, c, b, a
        write(0x5D);
    }

    public final void dupX2()
    {
        // ..., c, b, a  ==>  ..., a, c, b, a
        write(0x5B);
    }

    public final void dup2X2()
    {
        //  | d   |      | b   |
        //  | c   |      | a   |
        //  | b   |  ==> | d   |
        //  | a   |      | c   |
        //  | b   |      | b   |
        //  | a   |      | a   |
        write(0x5E);
    }
    
    public final ByteCodeOutputStream swap()
    {
        //  | c   |      | b   |
        //  | b   |      | c   |
        write(0x5F);
        return this;
    }
    
    public final int jumpTo()
    {
        // +------+------+--------+
        // |GOTO  |  offset(sht)  |
        // +------+------+--------+
        // 
        // forward goto; the returned leap id must later be passed to land()
        // at the target position
        write(0xA7);
        // A goto that can only jump forward, since its placeholder is resolved by a later land().
        return leap();
    }

    public final int ifEqualToZero()
    {
        // +------+------+--------+
        // | 0x99 |    .|    .   |
        // +------+------+--------+
        // |ifeq  |    .|    .   |
        // +------+------+--------+
        // true if
        // v == 0
        write(0x99);
        return leap();
    }
    
    public final int ifEqualTo(int v)
    {   
        // ... X ... | v
        // +------------------ --+
        // | 0x9F |    .|    .   |
        // +------+------+------+
        // |if_icmpeq    .      |
        // +-------------------+
        // true if
        // X == Y
        push(v);
        // push(v) puts the constant on top, so the comparison is between the value already on the
        // stack and v.
        write(0x9F);
        return leap();
    }

    public final int ifNotEqualTo(int v)
    {
        // ... X ... | v
        // +--------------------+
        // | 0xA0 |    .|    .  |
        // +------+-----------+
        // |if_icmpne    .     |
        // +------+-----------+
        // true if
        // X != Y
        push(v);
        write(0xA0);
        return leap();
    }

    /* 
        ifNotEqualToZero
        
            +------+------+--------+
            | 0x9A |    .|    .   |
            +------+------+--------+
            |ifne  |     .    .   | 4
        
        true if
            v != 0
        
        required stack size: S+1
        arguments and temporaries: 1
        max production: 0
    */
    public final int ifNotEqualToZero()
    {
        // This and the other zero tests below each pop one int and share leap()'s placeholder
        // scheme.
        write(0x9A);
        return leap();
    }
    
    public final int ifGreaterThanZero()
    {
        write(0x9D);
        return leap();
    }

    public final int ifGreaterThanOrEqualToZero()
    {
        write(0x9C);
        return leap();
    }

    public final int ifLessThanZero()
    {
        write(0x9B);
        return leap();
    }

    public final int ifLessThanOrEqualToZero()
    {
        write(0x9E);
        return leap();
    }

    /* ifNull
        
        +------+------+--------+
        | 0xC6 |     .|    .   |
        +------+------+--------+
        |ifnull|    .|    .   |
        +------+------+--------+
        
        true if
            v == null
    */
    public final int ifNull()
    {
        write(0xC6);
        return leap();
    }
    
    /* ifNonNull
        *         
        +------+------+--------+
        | 0xC7 |    .|    .   |
        +------+------+--------+
        |ifnonnull   .    .   |
        +------+------+--------+
        
        true if
            v != null
        
        Required stack size:   S+1
        Arguments and locals:  1
     */
    public final int ifNonNull()
    {
        write(0xC7);
        return leap();
    }

    /* ifObjectsEqual
        
        +------------+---------+
        |if_acmpeq   .    .   |
        +------------+---------+
        
        true if
            v1 == v2
    */
    public final int ifObjectsEqual()
    {
        write(0xA5);   // pops v1, v2 - branches if v1 == v2
        return leap();
    }
    
    /* ifObjectsNotEqual
        
        +------------+--------+
        |if_acmpne   .    .  |
        +------------+--------+
        
        true if
            v1 != v2
    */ 
    public final int ifObjectsNotEqual()
    {
        write(0xA6);
        return leap();
    }
    
    /* takeControl
     * writes a goto whose branch offset is supplied by the given step
     */
    public final void takeControl(PhysicalStep step)
    {
        // +------+----------+
        // | 0xA7 |  offset  |
        // +------+----------+
        // |GOTO  | by step  |
        // +------+----------+
        write(0xA7);
        // The step writes the goto's operand right after the opcode.
        step.takeControl(this);
    }
    
    /* notIsEmptySequence
     */
    public final void notIsEmptySequence()
    {
        // v sequence    ; sequence ;               sequence
        // -----------------------------------------------------------
        // dup();        ; sequence ; sequence     ; 
        // invoke(IS_EMPTY); ; sequence ; isEmptySequence
        // push(1);      ; sequence ; isEmptySequence; 1
        // ixor          ; sequence ; !isEmptySequence
        //
        dup();
        // Leaves the sequence under a boolean flag, so the caller can branch on the flag and still
        // use the sequence.
        invoke(InputSequence.IS_EMPTY);
        push(1); 
        // XOR with 1 flips 0 and 1: an empty sequence gives 1 ^ 1 = 0, and a non-empty one gives 0
        // ^ 1 = 1.
        write(0x82);
    }
    
    /* arithmetic operations
     * 
     */
    public void add(Class c)
    {
        // byte, short and int share the int opcode because the JVM computes them as int. When
        // assertions are off, any other class also falls into that branch.
        if (c == Long.TYPE)
            write(0x61);
        else if (c == Float.TYPE)
            write(0x62);
        else if (c == Double.TYPE)
            write(0x63);
        else 
        {
            assert c == Byte.TYPE || c == Short.TYPE || c == Integer.TYPE
                : "Unknown arithmetic type - " + c;
                
            write(0x60);
        }
    }
    
    public void sub(Class c)
    {
        if (c == Long.TYPE)
            write(0x65);
        else if (c == Float.TYPE)
            write(0x66);
        else if (c == Double.TYPE)
            write(0x67);
        else 
        {
            assert c == Byte.TYPE || c == Short.TYPE || c == Integer.TYPE
                : "Unknown arithmetic type - " + c;
                 
            write(0x64);
        }
    }

    public void or(Class c)
    {
        if (c == Long.TYPE)
            write(0x81);
        else 
        {
            assert c == Byte.TYPE || c == Short.TYPE || c == Integer.TYPE
                : "Unknown arithmetic type - " + c;
                
            write(0x80);
        }
    }

    public void and(Class c)
    {
        if (c == Long.TYPE)
            write(0x7F);
        else 
        {
            assert c == Byte.TYPE || c == Short.TYPE || c == Integer.TYPE
                : "Unknown arithmetic type - " + c;
                
            write(0x7E);
        }
    }

    public void xor(Class c)
    {
        if (c == Long.TYPE)
            write(0x83);
        else 
        {
            assert c == Byte.TYPE || c == Short.TYPE || c == Integer.TYPE
                : "Unknown arithmetic type - " + c;
                
            write(0x82);
        }
    }
    
    /**
     * Reached only from invoke(). The count byte includes the receiver, so it is the argument
     * count plus one.
     */
    private void invokeInterface(short index, int argumentCount)
    {
        // Note: count = # of arguments including the this-ref
        //
        //  +------+------+------+------+------+
        //  | 0xb9 |    .|    .|    .|    .|    .|
        //  +------+------+------+------+------+
        //  |inv_int  index     |   count  |   0  |
        //  +------+------+------+------+------+
        //
        write(0xb9);
        appendShort(index);
        // Shifting puts the count in the high byte and the required zero in the low byte. For 2
        // arguments this gives 0x0300, written as 3 then 0.
        appendShort((argumentCount + 1) << 8);
    }
}
